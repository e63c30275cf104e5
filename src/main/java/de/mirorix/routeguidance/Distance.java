/*
 * Static geometry helpers over Location lists treated as polylines: point distances, the nearest
 * point on a segment or polyline, total and partial lengths, and turn angles built from bearings.
 * Segment projection works in plain latitude/longitude space, while the distances returned come
 * from Location.distanceTo in metres.
 */
package de.mirorix.routeguidance;

import android.location.Location;

import java.util.List;

public class Distance {

    /**
     * A null end gives Float.MAX_VALUE, so callers that keep a minimum pass over it.
     */
    public static float pointToPoint(Location p1, Location p2) {
        return (p1 == null || p2 == null) ? Float.MAX_VALUE : p1.distanceTo(p2);
    }

    /**
     * Projects p onto segment a–b and clamps the result to the segment ends. Example: a at (0, 0),
     * b at (0, 0.001) and p at (0.0005, 0.0005) give t = 0.5, so the result is (0, 0.0005).
     */
    public static Location getPlumb(Location p, Location a, Location b) {
        double p_lat = p.getLatitude() * 1E6;
        double p_lng = p.getLongitude() * 1E6;
        double a_lat = a.getLatitude() * 1E6;
        double a_lng = a.getLongitude() * 1E6;
        double b_lat = b.getLatitude() * 1E6;
        double b_lng = b.getLongitude() * 1E6;
        double lineDistance2 = Math.pow(a_lat - b_lat, 2) + Math.pow(a_lng - b_lng, 2);

        Location result;
        // A segment of zero length, or under one metre, returns a and avoids dividing by zero or a
        // near-zero value.
        if (lineDistance2 == 0 || pointToPoint(a, b) < 1) {
            result = a;
        } else {
            double t = ((p_lat - a_lat) * (b_lat - a_lat) + (p_lng - a_lng) * (b_lng - a_lng)) / lineDistance2;

            if (t < 0.0) {
                result = a;
            } else if (t > 1.0) {
                result = b;
            } else {
                result = new Location("PLUMB");
                result.setLatitude(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t);
                result.setLongitude(a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
            }
        }

        return result;
    }

    /**
     * Returns the closest projection over all segments. With fewer than two points the loop never
     * runs and the result is null.
     */
    public static Location getPlumb(Location p, List<Location> line) {
        Location result = null;
        float distance = Float.MAX_VALUE;
        for (int i = 0; i < line.size() - 1; i++) {
            Location tmpPlumb = Distance.getPlumb(p, line.get(i), line.get(i + 1));
            float tmpDistance = Distance.pointToPoint(p, tmpPlumb);
            if (tmpDistance < distance) {
                distance = tmpDistance;
                result = tmpPlumb;
            }
        }

        return result;
    }

    public static float pointToLine(Location p, Location a, Location b) {
        return Distance.pointToPoint(p, getPlumb(p, a, b));
    }

    /**
     * Fewer than two points gives Float.MAX_VALUE.
     */
    public static float pointToLines(Location p, List<Location> line) {
        float result = Float.MAX_VALUE;
        for (int i = 0; i < line.size() - 1; i++) {
            result = Math.min(result, Distance.pointToLine(p, line.get(i), line.get(i + 1)));
        }
        return result;
    }

    /**
     * Gives the turn at p2 in degrees. It is positive for a right turn and negative for a left
     * turn, because bearingTo grows clockwise.
     */
    public static float angle(Location p1, Location p2, Location p3) {
        float angle = Distance.bearing(p2, p3) - Distance.bearing(p1, p2);
        return Distance.normalizeAngle(angle);
    }

    /**
     * Sums the turns from about 10 metres before the junction to about 10 metres after it.
     * geometry1 needs at least two points, and its second-to-last point is treated as the point
     * before geometry2's first.
     */
    public static float angle(List<Location> geometry1, List<Location> geometry2) {
        // the beginning of geometry 2 is the intersection with geometry 1
        // go back 10 meters on geometry 1
        // and advance about 10 meters on geometry 2
        Location intersection = geometry2.get(0);
        int beforeIntersectionIndex = geometry1.size() - 2;
        Location beforeIntersection = geometry1.get(beforeIntersectionIndex);
        // Stops at index 0 even when that point is still nearer than 10 metres.
        while (Distance.pointToPoint(beforeIntersection, intersection) < 10 && beforeIntersectionIndex > 0) {
            beforeIntersection = geometry1.get(--beforeIntersectionIndex);
        }
        // When geometry2 has a single point, the index stays 0 and the junction turn below is
        // skipped.
        int afterIntersectionIndex = Math.min(geometry2.size() - 1, 1);
        Location afterIntersection = geometry2.get(afterIntersectionIndex);
        while (Distance.pointToPoint(intersection, afterIntersection) < 10
                && afterIntersectionIndex < geometry2.size() - 1) {
            afterIntersection = geometry2.get(++afterIntersectionIndex);
        }

        float angle = 0f;
        for (int i = beforeIntersectionIndex; i < geometry1.size() - 2; i++) {
            angle += Distance.angle(geometry1.get(i), geometry1.get(i + 1), geometry1.get(i + 2));
        }

        if (geometry2.size() > 1) {
            angle += Distance.angle(geometry1.get(geometry1.size() - 2), geometry2.get(0), geometry2.get(1));
        }

        for (int i = 0; i < afterIntersectionIndex - 1; i++) {
            angle += Distance.angle(geometry2.get(i), geometry2.get(i + 1), geometry2.get(i + 2));
        }

        return Distance.normalizeAngle(angle);
    }

    public static float all(List<Location> line) {
        return fromIndexToIndex(0, line.size() - 1, line);
    }

    public static float fromIndexToEnd(int index, List<Location> line) {
        return fromIndexToIndex(index, line.size() - 1, line);
    }

    public static float fromStartToIndex(int index, List<Location> line) {
        return fromIndexToIndex(0, index, line);
    }

    /**
     * Sums the segment lengths between the two indices. Equal or reversed indices give 0.
     */
    private static float fromIndexToIndex(int fromIndex, int toIndex, List<Location> line) {
        float sum = 0;
        for (int i = fromIndex; i < toIndex; i++) {
            sum += Distance.pointToPoint(line.get(i), line.get(i + 1));
        }
        return sum;
    }

    private static float bearing(Location p1, Location p2) {
        return p1.bearingTo(p2);
    }

    /**
     * One wrap is enough for the difference of two bearings in -180..180. For example, 340 becomes
     * -20.
     */
    private static float normalizeAngle(float angle) {
        if (angle > 180.0) {
            angle -= 360;
        } else if (angle < -180.0) {
            angle += 360;
        }

        return angle;
    }
}
