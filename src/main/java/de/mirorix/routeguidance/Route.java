/*
 * Turns a route geometry and its crossings into a chain of legs that meet at the crossings. The
 * constructor runs a fixed sequence of steps. It parses the points, then takes the server's
 * crossings or derives crossings from sharp turns. It projects each crossing onto its closest
 * segment and sorts the crossings along the route. Finally it drops redundant crossings and cuts
 * the geometry into legs at the projected points. The order matters: reduceCrossings and
 * generateLegs rely on the segment indices and sort order that prepareBestInsertions sets.
 */
package de.mirorix.routeguidance;

import android.location.Location;

import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Route {

    private List<Leg> mLegs;
    private double mOverallDistance;

    public Route(GuidanceInput input) {
        List<Location> geometry = createFromGeometry(input.getGeometry());
        List<IndexedLocation> crossings = getCrossings(input.getCrossings(), geometry);
        prepareBestInsertions(geometry, crossings);
        crossings = reduceCrossings(crossings);
        mLegs = generateLegs(geometry, crossings);

        mOverallDistance = input.getOverallDistance();
    }

    public double getDistance() {
        return mOverallDistance;
    }

    public List<Location> getWaypoints() {
        List<Location> all = new ArrayList<>();

        // generateLegs always returns at least one leg, so get(0) is valid. The list is the first
        // leg's start followed by each leg's end, which are the crossing points.
        all.add(mLegs.get(0).getStart());
        for (Leg leg : mLegs) {
            all.add(leg.getEnd());
        }

        return all;
    }

    public Leg getNearestLeg(Location position) {
        float minDist = Float.MAX_VALUE;
        Leg nearestLeg = null;

        // The loop scans from the last leg backwards. An earlier leg replaces the current choice
        // unless it is 25 m or more farther away. minDist then takes that leg's distance, so each
        // comparison is against the last accepted leg, not the overall minimum. For example, with
        // distances 70, 50 and 30 for legs 0 to 2, the result is leg0, because each step is only
        // 20 m worse than the one before.
        for (int i = mLegs.size() - 1; i >= 0; i--) {
            Leg leg = mLegs.get(i);
            float dist = leg.getDistanceToGeometry(position);
            if (dist <= minDist || (dist - minDist) < 25) {
                // more than 25 Meters better? -> preserve earlier leg
                minDist = dist;
                nearestLeg = leg;
            }
        }

        return nearestLeg;
    }

    // ------------ helper -------------

    private static List<Location> createFromGeometry(String geometry) {
        // Uses the same "longitude,latitude" space-separated format as MapFactory.createRoute, but
        // produces Location objects for the distance calculations.
        List<Location> locations = new ArrayList<>();

        String[] points = geometry.split(" ");

        for (int i = 0; i < points.length; i++) {
            String[] coordinates = points[i].split(",");

            Location location = new Location("GEOMETRY");
            location.setLatitude(Double.valueOf(coordinates[1]));
            location.setLongitude(Double.valueOf(coordinates[0]));
            locations.add(location);
        }

        return locations;
    }

    private static List<IndexedLocation> getCrossings(
            List<Crossing> serverCrossings, List<Location> geometry) {

        List<IndexedLocation> crossings;
        // Without server crossings, crossings are derived from the geometry's turns. Otherwise
        // each server crossing's location is copied into a new IndexedLocation that is not yet
        // mapped to a segment.
        if (serverCrossings == null) {
            crossings = generateCrossingsFromGeometry(geometry);
        } else {
            crossings = new ArrayList<>();
            for (Crossing serverCrossing : serverCrossings) {
                crossings.add(new IndexedLocation(serverCrossing.getLocation()));
            }
        }

        return crossings;
    }

    private static List<IndexedLocation> generateCrossingsFromGeometry(List<Location> geometry) {
        List<IndexedLocation> crossings = new ArrayList<>();

        // Only interior points are tested, because each one needs a neighbour on both sides. A
        // geometry with fewer than three points therefore yields no crossings.
        for (int i = 1; i < geometry.size() - 1; i++) {
            Location first = geometry.get(i - 1);
            Location second = geometry.get(i);
            Location third = geometry.get(i + 1);

            float angle = Distance.angle(first, second, third);
            // A point counts as a crossing when the angle at it exceeds 30 in either direction.
            if (angle > 30 || angle < -30) {
                crossings.add(new IndexedLocation(geometry.get(i)));
            }
        }

        return crossings;
    }

    private static void prepareBestInsertions(List<Location> geometry,
                                              List<IndexedLocation> crossings) {
        // determine possible position
        for (int i = 0; i < geometry.size() - 1; i++) {
            Location position1 = geometry.get(i);
            Location position2 = geometry.get(i + 1);
            for (int j = 0; j < crossings.size(); j++) {
                IndexedLocation location = crossings.get(j);
                location.setMappingCandidate(i, position1, position2);
            }
        }

        // sort by geometry position and score
        Collections.sort(crossings);
    }

    private static List<IndexedLocation> reduceCrossings(List<IndexedLocation> crossings) {
        // reduce number of crossings
        List<IndexedLocation> reducedCrossings = new ArrayList<>();
        // crossing1 is the crossing examined in the previous step, whether or not it was kept, and
        // next is the following one. The distances are measured between the crossings' own
        // positions, not between their projected points.
        IndexedLocation crossing1 = null;
        IndexedLocation crossing2 = crossings.size() > 0 ? crossings.get(0) : null;
        for (int i = 0; i < crossings.size(); i++) {
            IndexedLocation next = (i < crossings.size() - 1 ? crossings.get(i + 1) : null);

            float plumbDistance = Distance.pointToPoint(crossing1, crossing2);
            float crossingDistance = Distance.pointToPoint(crossing2, next);

            // The default of 90 applies at both ends of the list, where no angle can be formed. It
            // makes the third skip rule fail there.
            float angle = 90;
            if (crossing1 != null && next != null) {
                angle = Distance.angle(crossing1, crossing2, next);
            }

            // A crossing is dropped in three cases: when it maps to the same segment as the
            // previous crossing; when it lies within 5 m of the previous crossing; or when it lies
            // within 20 m of both neighbours on an almost straight line (angle at most 1).
            if (crossing1 != null && (crossing2.getIndex() == crossing1.getIndex())) {
                Log.d(Route.class, "skipped crossing: " + crossing2);
            } else if (plumbDistance <= 5) {
                Log.d(Route.class, "skipped crossing: " + crossing2);
            } else if (plumbDistance <= 20
                    && crossingDistance <= 20 && angle <= 1) {
                Log.d(Route.class, "skipped crossing: " + crossing2);
            } else {
                reducedCrossings.add(crossing2);
            }

            crossing1 = crossing2;
            crossing2 = next;
        }

        return reducedCrossings;
    }

    private static List<Leg> generateLegs(List<Location> geometry, List<IndexedLocation> crossings) {
        List<Leg> legs = new ArrayList<>();

        // Without crossings, the whole geometry becomes one leg.
        if (crossings.size() == 0) {
            Leg leg = new Leg();
            for (int i = 0; i < geometry.size(); i++) {
                leg.addWaypoint(geometry.get(i));
            }
            legs.add(leg);
        } else {
            Leg leg1 = new Leg();
            leg1.addWaypoint(geometry.get(0));
            // The crossing's index is the end point of its segment, so the first leg takes points
            // 0 to index-1 and closes at the projected point. For example, a plumb on segment 3→4
            // has index 4, and the first leg holds points 0 to 3 and then the plumb.
            for (int i = 1; i < crossings.get(0).getIndex(); i++) {
                leg1.addWaypoint(geometry.get(i));
            }
            leg1.addWaypoint(crossings.get(0).getPlumb());

            // A first leg of just the start point and the plumb that is 10 m or shorter is not
            // added to the list.
            if (leg1.getWaypoints().size() > 2 || leg1.getDistance() > 10) {
                legs.add(leg1);
            }

            Leg leg2;
            for (int i = 0; i < crossings.size() - 1; i++) {
                leg2 = new Leg();
                leg2.addWaypoint(crossings.get(i).getPlumb());
                // Each middle leg starts at one crossing's plumb, includes the geometry points
                // from that crossing's index up to the next crossing's index, and ends at the next
                // plumb. This way consecutive legs share their end point.
                for (int j = crossings.get(i).getIndex(); j < crossings.get(i + 1).getIndex(); j++) {
                    leg2.addWaypoint(geometry.get(j));
                }
                leg2.addWaypoint(crossings.get(i + 1).getPlumb());
                // Each leg is linked to its predecessor, and navigation through the chain uses
                // these links.
                leg2.setPrevious(leg1);
                legs.add(leg2);
                leg1 = leg2;
            }
            leg2 = new Leg();
            leg2.addWaypoint(crossings.get(crossings.size() - 1).getPlumb());
            // The last leg runs from the last plumb through the remaining geometry points to the
            // route's end.
            for (int j = crossings.get(crossings.size() - 1).getIndex(); j < geometry.size(); j++) {
                leg2.addWaypoint(geometry.get(j));
            }

            leg2.setPrevious(leg1);
            legs.add(leg2);
        }

        return legs;
    }

    private static class IndexedLocation extends Location implements Comparable<IndexedLocation> {

        /**
         * mIndex is the index of the end point of the chosen segment, or -1 before any segment has
         * been offered. mPlumbDistance is the distance from the crossing to mPlumb.
         */
        private int mIndex;
        private float mPlumbDistance;
        private Location mPlumb;

        public IndexedLocation(Location location) {
            super("INDEXED");
            super.set(location);
            mIndex = -1;
            mPlumbDistance = Float.MAX_VALUE;
        }

        public void setMappingCandidate(int idx, Location leg1, Location leg2) {
            // The projection onto the segment is accepted when it is at least as close as the best
            // found so far.
            Location plumb = Distance.getPlumb(this, leg1, leg2);
            float plumbDistance = Distance.pointToPoint(this, plumb);
            if (plumbDistance <= mPlumbDistance) {
                mPlumbDistance = plumbDistance;
                mPlumb = plumb;
                mIndex = idx + 1;

                // check using the end of leg
                float endDistance = Distance.pointToPoint(this, leg2);
                // When the segment's end point is under 5 m away but farther than the projection,
                // the end point is used instead, and the distance is recorded as 0. For example,
                // with a projection at 2 m and an end point at 4 m, the end point wins. After
                // that, only another zero-distance candidate can replace it.
                if (plumbDistance < endDistance && endDistance < 5) {
                    // crossing is near the end of my leg -> use end of leg in any case
                    mPlumb = leg2;
                    mPlumbDistance = 0f;
                }
            }
        }

        public int getIndex() {
            return mIndex;
        }

        public Location getPlumb() {
            return mPlumb;
        }

        /**
         * Returns 0 for items with equal segment index and plumb distance; ordering is by segment
         * index, then plumb distance.
         */
        @Override
        public int compareTo(IndexedLocation another) {
            // Sorting by index first puts crossings in route order; the distance only breaks ties
            // between crossings on the same segment.
            int byIndex = Integer.compare(mIndex, another.mIndex);
            return byIndex != 0 ? byIndex : Float.compare(mPlumbDistance, another.mPlumbDistance);
        }
    }

}
