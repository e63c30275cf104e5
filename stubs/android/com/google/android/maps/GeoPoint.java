// Stand-in for the legacy map library's GeoPoint, written from the app's use of it.
package com.google.android.maps;

/**
 * Position in microdegrees, e.g. latitude 47.5 is 47500000.
 */
public class GeoPoint {
	/**
	 * Unlike the legacy GeoPoint, equal coordinates don't make two points equal here.
	 */
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
