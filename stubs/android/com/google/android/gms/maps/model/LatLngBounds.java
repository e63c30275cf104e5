// Stand-in for the map library's LatLngBounds (a latitude/longitude rectangle), written from the app's use of it.
package com.google.android.gms.maps.model;

/**
 * Rectangle between a south-west and a north-east corner. A south-west longitude greater than the
 * north-east one means the rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// The library throws when the north-east latitude lies below the south-west one; this stub
		// keeps such bounds, which then contain no point.
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
			return false;
		}
		if (southwest.longitude <= northeast.longitude) {
			return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
		}
		return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
	}

	/**
	 * Collects points and builds the smallest bounds holding all of them.
	 */
	public static final class Builder {
		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.NaN;
		private double mEast = Double.NaN;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			double longitude = point.longitude;
			if (Double.isNaN(mWest)) {
				mWest = longitude;
				mEast = longitude;
			} else if (!containsLongitude(longitude)) {
				// widen on the side that needs the shorter way round
				if (eastwards(mEast, longitude) < eastwards(longitude, mWest)) {
					mEast = longitude;
				} else {
					mWest = longitude;
				}
			}
			return this;
		}

		/**
		 * @throws IllegalStateException if no point was included
		 */
		public LatLngBounds build() {
			if (Double.isNaN(mWest)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}

		private boolean containsLongitude(double longitude) {
			if (mWest <= mEast) {
				return mWest <= longitude && longitude <= mEast;
			}
			return mWest <= longitude || longitude <= mEast;
		}

		/** Degrees travelled going east from one longitude to the other. */
		private static double eastwards(double from, double to) {
			return ((to - from) % 360 + 360) % 360;
		}
	}
}
