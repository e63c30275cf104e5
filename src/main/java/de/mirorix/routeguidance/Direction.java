/*
 * Maps a turn angle in degrees to one of eight turn directions, each bound to its arrow drawable.
 */
package de.mirorix.routeguidance;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public enum Direction {
    STRAIGHT(R.drawable.routeguidance_straight),
    HALF_LEFT(R.drawable.routeguidance_half_left),
    LEFT(R.drawable.routeguidance_left),
    FULL_LEFT(R.drawable.routeguidance_full_left),
    HALF_RIGHT(R.drawable.routeguidance_half_right),
    RIGHT(R.drawable.routeguidance_right),
    FULL_RIGHT(R.drawable.routeguidance_full_right),
    TARGET(R.drawable.routeguidance_target);

    private int mDrawableResId;

    Direction(int drawableResId) {
        mDrawableResId = drawableResId;
    }

    public int getDrawableResId() {
        return mDrawableResId;
    }

    /**
     * Negative angles are left turns. Each boundary value falls into the bucket to its right:
     * -12.5 is STRAIGHT and 30 is HALF_RIGHT. Angles of 112.5 and above, and NaN, fall through to
     * FULL_RIGHT. TARGET is never returned here.
     */
    public static Direction getByAngle(float angle) {
        Direction responseDirection = Direction.FULL_RIGHT;
        if (angle < -112.5)
            responseDirection = Direction.FULL_LEFT;
        else if (angle < -57.5)
            responseDirection = Direction.LEFT;
        else if (angle < -12.5)
            responseDirection = Direction.HALF_LEFT;
        else if (angle < 12.5)
            responseDirection = Direction.STRAIGHT;
        else if (angle < 57.5)
            responseDirection = Direction.HALF_RIGHT;
        else if (angle < 112.5)
            responseDirection = Direction.RIGHT;
        return responseDirection;
    }
}
