/*
 * One stretch of a route as a list of waypoints, linked to the neighbouring legs in both
 * directions. Through Distance it provides a cached total length, the distance to the line, the
 * nearest point, and the length left to the leg end or start.
 */
package de.mirorix.routeguidance;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class Leg {

    public static final float MAX_DISTANCE_FROM_PLUMB = 15f;

    private Leg mNext, mPrevious;
    private ArrayList<Location> mLocations = new ArrayList<Location>();
    private float mDistance;

    public void addWaypoint(Location location) {

        // Skips a point that coincides with the current end, so consecutive duplicates never
        // create zero-length segments.
        if (mLocations.size() == 0 || Distance.pointToPoint(getEnd(), location) > 0)
            mLocations.add(location);
    }

    /**
     * Sets both links: this leg's previous and the previous leg's next.
     */
    public void setPrevious(Leg previous) {
        mPrevious = previous;
        if (previous != null) previous.mNext = this;
    }

    public Location getStart() {
        return mLocations.get(0);
    }

    public Location getEnd() {
        return mLocations.get(mLocations.size() - 1);
    }

    public List<Location> getWaypoints() {
        return mLocations;
    }

    public Leg getNextLeg(boolean forward) {
        return forward ? mNext : mPrevious;
    }

    public float getDistance() {
        // A length of 0 is recomputed on every call, because it cannot be told apart from a length
        // not yet computed.
        if (mDistance == 0)
            mDistance = Distance.all(mLocations);
        return mDistance;
    }

    public Location getNearestPoint(Location location) {
        return Distance.getPlumb(location, mLocations);
    }

    public float getDistanceToGeometry(Location location) {
        return Distance.pointToLines(location, mLocations);
    }

    /**
     * Needs at least two waypoints. It finds the nearest segment, then measures from the
     * projection if it lies within 15 metres, or from the raw position otherwise. Example, moving
     * forward with the projection 20 m before waypoint 3 of 5: 20 plus the lengths from 3 to 5.
     */
    public float getRemainingDistance(Location location, boolean moveForward) {
        float distance = Float.MAX_VALUE;
        int index = -1;

        for (int i = 0; i < mLocations.size() - 1; i++) {
            float tmpDistance = Distance.pointToLine(location, mLocations.get(i), mLocations.get(i+1));
            if (tmpDistance < distance) {
                distance = tmpDistance;
                index = i;
            }
        }

        Location nextPlumb = Distance.getPlumb(location, mLocations.get(index), mLocations.get(index + 1));
        boolean locationFitToLeg = (Distance.pointToPoint(location, nextPlumb) < MAX_DISTANCE_FROM_PLUMB);
        float remainingDistance = 0;
        if (moveForward) {
            remainingDistance = remainingDistance + Distance.pointToPoint(locationFitToLeg ? nextPlumb : location, mLocations.get(index + 1));
            remainingDistance = remainingDistance + Distance.fromIndexToEnd(index + 1, mLocations);
        } else {
            remainingDistance = remainingDistance + Distance.pointToPoint(locationFitToLeg ? nextPlumb : location, mLocations.get(index));
            remainingDistance = remainingDistance + Distance.fromStartToIndex(index, mLocations);
        }

        return remainingDistance;
    }
}
