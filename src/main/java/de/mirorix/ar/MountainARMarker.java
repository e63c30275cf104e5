/*
 * Icon marker for a mountain that also carries its bearing, elevation angle and distance from the
 * user, all supplied by the caller. Equality goes by name only, and the nested comparator orders
 * markers by ascending distance.
 */
package de.mirorix.ar;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Comparator;

public class MountainARMarker extends IconARMarker {

	private double mBearing;
	private double mAltitudeAngle;
	private float mDistanceToMountain;

	public MountainARMarker(Context context, String name, double latitude,
			double longitude, double altitude, int color, Bitmap bitmap,
			double bearing, double altitudeAngle, float distanceToMountain) {
		super(context, name, latitude, longitude, altitude, color, bitmap);

		mBearing = bearing;
		mAltitudeAngle = altitudeAngle;
		mDistanceToMountain = distanceToMountain;
	}

	public double getBearing() {
		return mBearing;
	}

	public double getAltitudeAngle() {
		return mAltitudeAngle;
	}

	public float getDistanceToMountain() {
		return mDistanceToMountain;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// Any ARMarker with the same non-null name counts as equal, whatever its class or
		// coordinates.
		if (o instanceof ARMarker) {
			ARMarker m = (ARMarker) o;
			if (m.getName() != null && m.getName().equals(this.getName())) {
				result = true;
			}
		}
		return result;
	}

	public static class MountainDistanceComparator implements
			Comparator<MountainARMarker> {
		@Override
		public int compare(MountainARMarker lhs, MountainARMarker rhs) {
			// Uses explicit comparisons rather than subtraction, so the result is always -1, 0 or
			// 1.
			return lhs.getDistanceToMountain() < rhs.getDistanceToMountain() ? -1
					: lhs.getDistanceToMountain() > rhs.getDistanceToMountain() ? 1
							: 0;
		}
	}
}
