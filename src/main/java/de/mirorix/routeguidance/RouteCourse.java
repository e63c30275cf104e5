/*
 * Follows the user's position along a Route during guidance and supplies the map objects and turn
 * data shown for it. The constructor stores the geometry and the last known location, and init
 * must build the Route before the route-dependent methods return anything useful. On each update,
 * updateUserPosition takes the track's latest position, moves the current leg forward while the
 * next leg is closer, and computes mPlumb as the nearest point on that leg. The remaining getters
 * derive distances, directions and markers from these three shared values. mUserMovesForwards is
 * only ever set to true, in the constructor.
 */
package de.mirorix.routeguidance;

import android.location.Location;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.location.LocationManagement;
import de.mirorix.tracking.TrackRecorder;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteCourse {

    /**
     * Beyond this distance from the nearest route point, the user counts as off route, and a
     * beeline back to the route is drawn.
     */
    public static final float MAX_DISTANCE_FROM_ROUTE = 25;
    /**
     * Beyond this larger distance from the current leg, the current leg is dropped and all legs
     * are searched again. The gap between 25 m and 40 m avoids switching legs while only slightly
     * off route.
     */
    private static final float MIN_DISTANCE_TO_LEAVE_ROUTE = 40;

    private String mGeometry;
    private Route mRoute;
    private Leg mCurrentLeg;
    private Location mCurrentPosition;
    private Location mPlumb;
    private TrackRecorder mTrack;
    private boolean mUserMovesForwards;

    public RouteCourse(String geometry) {
        mGeometry = geometry;
        mUserMovesForwards = true;

        mCurrentPosition = LocationManagement.instance().getLastKnownLocation();
    }

    public void init(GuidanceInput input) {
        mRoute = new Route(input);
    }

    public PolylineOptions createRoute() {
        return MapFactory.createRoute(mGeometry);
    }

    public ArrayList<MarkerOptions> createWaypoints() {
        return mRoute != null ? MapFactory.createWaypoints(mRoute.getWaypoints()) : null;
    }

    public PolylineOptions createBeeline() {
        // The beeline goes from the user's position to the nearest route point, and only when the
        // user is more than 25 m off route.
        return (mCurrentPosition != null && mPlumb != null && userLeavedRoute() ? MapFactory.createBeeline(mCurrentPosition,
                mPlumb) : null);
    }

    public MarkerOptions createMyLocation() {
        // Within 15 m of the route, the marker snaps onto the route point. Before any position is
        // known, it falls back to the route's first waypoint, which requires init to have been
        // called.
        Location locationToDraw = (Distance.pointToPoint(mCurrentPosition, mPlumb) < 15)
                ? mPlumb : mCurrentPosition;
        if (locationToDraw == null) {
            locationToDraw = mRoute.getWaypoints().get(0);
        }
        return MapFactory.createMyLocation(locationToDraw);
    }

    public PolylineOptions createNearestLeg() {
        return (mCurrentLeg != null ? MapFactory.createHighlightedRoute(mCurrentLeg
                .getWaypoints()) : null);
    }

    public boolean hasPosition() {
        return mCurrentPosition != null;
    }

    public boolean updateUserPosition(TrackRecorder track) {
        boolean canUpdatePlumbLine = false;
        if (mRoute != null) {
            // A track without a position keeps the previous position, which may still be the last
            // known location from the constructor.
            if (track != null && track.getLastPosition() != null) {
                mTrack = track;
                mCurrentPosition = track.getLastPosition();
            }
            if (mCurrentPosition != null) {
                if (mCurrentLeg != null) {
                    // check if we have run to the next leg
                    while (switchToNextLeg()) {
                        mCurrentLeg = mCurrentLeg.getNextLeg(mUserMovesForwards);
                    }
                    mPlumb = mCurrentLeg.getNearestPoint(mCurrentPosition);
                }
                // A full search happens on the first update, when there is no current leg yet, and
                // whenever the user is more than 40 m from the current leg.
                if (mCurrentLeg == null
                        || Distance.pointToPoint(mCurrentPosition, mPlumb) > MIN_DISTANCE_TO_LEAVE_ROUTE) {
                    mCurrentLeg = mRoute.getNearestLeg(mCurrentPosition);
                    mPlumb = mCurrentLeg.getNearestPoint(mCurrentPosition);
                }
                // The user's bearing is copied to the plumb, so that a marker snapped onto the
                // route still rotates with the user's heading.
                mPlumb.setBearing(mCurrentPosition.getBearing());
                canUpdatePlumbLine = true;
            }
        }
        return canUpdatePlumbLine;
    }

    public double getRecentDistance() {
        return (mTrack != null ? mTrack.getLengthInMeters() : 0);
    }

    public int getRecentTime() {
        return (mTrack != null ? mTrack.getCurrentMovementTimeInSeconds() : 0);
    }

    public double getRemainingDistance() {
        double distance;
        if (mRoute == null) {
            distance = 0;
        } else if (mCurrentPosition == null || mCurrentLeg == null) {
            distance = mRoute.getDistance();
        } else {
            // The result is the rest of the current leg plus the full length of every following
            // leg in the direction of travel.
            distance = mCurrentLeg.getRemainingDistance(mCurrentPosition, mUserMovesForwards);
            Leg successor = mCurrentLeg.getNextLeg(mUserMovesForwards);
            while (successor != null) {
                distance += successor.getDistance();
                successor = successor.getNextLeg(mUserMovesForwards);
            }
        }
        return distance;
    }

    public boolean userLeavedRoute() {
        return (Distance.pointToPoint(mCurrentPosition, mPlumb) > RouteCourse.MAX_DISTANCE_FROM_ROUTE);
    }

    public UnitUtils.IValueWithUnit getDistanceToRoute() {
        float distance = Distance.pointToPoint(mCurrentPosition, mPlumb);
        return UnitUtils.getLengthValue(distance);
    }

    public UnitUtils.IValueWithUnit getDistanceToNextCrossing() {
        UnitUtils.IValueWithUnit nextCrossing = null;
        if (mCurrentLeg != null) {
            float nextDistance = getDistanceToNext();
            nextCrossing = UnitUtils.getLengthValue(nextDistance);
        }
        return nextCrossing;
    }

    public UnitUtils.IValueWithUnit getDistanceCrossingAfterNext() {
        UnitUtils.IValueWithUnit crossingAfterNext = null;
        if (approachingCrossingAfterNext()) {
            Leg nextLeg = mCurrentLeg != null ? mCurrentLeg.getNextLeg(mUserMovesForwards) : null;
            if (nextLeg != null) {
                float distance = nextLeg.getDistance();
                crossingAfterNext = UnitUtils.getLengthValue(distance);
            }
        }
        return crossingAfterNext;
    }

    public Direction getDirectionAtNextCrossing() {
        return getDirectionAtNextCrossing(mCurrentLeg);
    }

    public Direction getDirectionAtCrossingAfterNext() {
        Direction direction = null;
        if (approachingCrossingAfterNext()) {
            Leg nextNext = mCurrentLeg != null ? mCurrentLeg.getNextLeg(mUserMovesForwards) : null;
            direction = getDirectionAtNextCrossing(nextNext);
        }
        return direction;
    }

    // ------------ helper -------------

    private boolean approachingCrossingAfterNext() {
        boolean drawCrossingAfterNext = false;
        Leg nextLeg = mCurrentLeg != null ? mCurrentLeg.getNextLeg(mUserMovesForwards) : null;
        if (nextLeg != null) {
            // The crossing after the next one is announced only when the next leg is shorter than
            // 51 m and the total distance to its end is below 101 m. For example, 40 m to the next
            // crossing plus a 45 m leg gives 85 m, so it is shown.
            float distance = getDistanceToNext() + nextLeg.getDistance();
            drawCrossingAfterNext =
                    (nextLeg.getDistance() < 51 && distance < 101);
        }
        return drawCrossingAfterNext;
    }

    private Direction getDirectionAtNextCrossing(Leg currentLeg) {
        Direction direction;
        if (currentLeg == null) {
            direction = null;
        } else if (currentLeg.getNextLeg(mUserMovesForwards) == null) {
            direction = Direction.TARGET;
        } else {
            List<Location> preSegmet = currentLeg.getWaypoints();
            List<Location> postSegment = currentLeg.getNextLeg(mUserMovesForwards).getWaypoints();
            // For backwards travel, both waypoint lists are reversed before the angle between the
            // arriving and departing legs is measured.
            if (!mUserMovesForwards) {
                Collections.reverse(preSegmet);
                Collections.reverse(postSegment);
            }
            direction = Direction.getByAngle(Distance.angle(preSegmet, postSegment));
        }
        return direction;
    }

    private float getDistanceToNext() {
        return mCurrentLeg != null ? mCurrentLeg.getRemainingDistance(mCurrentPosition,
                mUserMovesForwards) : 0;
    }

    private boolean switchToNextLeg() {
        Leg nextLeg = mCurrentLeg.getNextLeg(mUserMovesForwards);
        // The switch happens only when the next leg is strictly closer; on a tie, the user stays
        // on the current leg.
        return (nextLeg != null && nextLeg.getDistanceToGeometry(mCurrentPosition) < mCurrentLeg.getDistanceToGeometry(mCurrentPosition));
    }

}
