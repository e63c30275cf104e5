/*
 * Stateless helpers. getPitch reads the current rotation matrix from ARData,
 * calculateAltitudeBasedAngle gives the elevation angle ARMarker projects with, and dot is a plain
 * dot product.
 */
package de.mirorix.ar;

import android.graphics.PointF;

/**
 * Math helpers of the augmented reality view: the camera's pitch from the device orientation and
 * the angles between positions.
 */
public final class Calculator {

	/** Mean earth radius in metres. */
	private static final double EARTH_RADIUS = 6371000.0;

	/** Share of the earth's curvature that atmospheric refraction makes up for (standard value). */
	private static final double REFRACTION = 0.13;

	private Calculator() {
	}

	/**
	 * Pitch of the camera's viewing direction in degrees, taken from the rotation matrix in
	 * {@link ARData}: 0 at the horizon, -90 when the camera looks straight down, 90 straight up.
	 */
	public static float getPitch() {
		float[] rotation = ARData.getRotationMatrix();
		// The camera looks along the screen's -Z axis, whose upward world component is -rotation[8].
		double up = Math.max(-1.0, Math.min(1.0, -rotation[8]));
		return (float) Math.toDegrees(Math.asin(up));
	}

	/**
	 * Angle in degrees above the horizon at which a point of the given altitude is seen from the
	 * given altitude and distance (in metres); negative below the horizon. The point is lowered by
	 * the earth's curvature, less the part that refraction lifts it again: about 680 m at 100 km.
	 */
	public static float calculateAltitudeBasedAngle(float distance, double userAltitude, double altitude) {
		// drop = d² (1 - k) / 2R. For 100 km this is 1e10 × 0.87 / 12742000 ≈ 683 m.
		double drop = (double) distance * distance * (1.0 - REFRACTION) / (2.0 * EARTH_RADIUS);
		// A point 1000 m higher at 10 km gives atan(0.1) ≈ 5.7 degrees, minus the 7 m drop.
		return (float) Math.toDegrees(Math.atan2(altitude - drop - userAltitude, distance));
	}

	/**
	 * Dot product of two vectors in the plane.
	 */
	public static double dot(PointF v1, PointF v2) {
		// Each float is widened before multiplying, so both products are exact in double.
		return (double) v1.x * v2.x + (double) v1.y * v2.y;
	}
}
