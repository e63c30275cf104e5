// Stand-in for the map library's PolylineOptions, written from the app's use of it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a line before it is added to the map: opaque black and 10 pixels wide unless set.
 */
public final class PolylineOptions {
	final List<LatLng> mPoints = new ArrayList<LatLng>();
	int mColor = 0xff000000;
	float mWidth = 10;
	/**
	 * Stored but never read here; the library's PolylineOptions gives it back through getZIndex.
	 */
	private float mZIndex;

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public float getWidth() {
		return mWidth;
	}
}
