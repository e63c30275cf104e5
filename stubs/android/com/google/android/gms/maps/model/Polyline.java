// Stand-in for the map library's Polyline, written from the app's use of it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A line on the map, made by the map from its options.
 */
public final class Polyline {
	/** The map's lines, which this one leaves on {@link #remove()}. */
	private final Collection<Polyline> mPolylines;
	/** Tells the map that the line changed. */
	private final Runnable mOnChange;
	private List<LatLng> mPoints;
	private final int mColor;
	private final float mWidth;
	private boolean mVisible = true;

	/**
	 * Called by the map, which has already put the line into its lines.
	 */
	public Polyline(PolylineOptions options, Collection<Polyline> polylines, Runnable onChange) {
		mPolylines = polylines;
		mOnChange = onChange;
		mPoints = new ArrayList<LatLng>(options.mPoints);
		mColor = options.mColor;
		mWidth = options.mWidth;
	}

	/**
	 * Copies the points, so later changes to the given list do not move the line.
	 */
	public void setPoints(List<LatLng> points) {
		mPoints = new ArrayList<LatLng>(points);
		mOnChange.run();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mPoints);
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		mOnChange.run();
	}

	public boolean isVisible() {
		return mVisible;
	}

	public int getColor() {
		return mColor;
	}

	public float getWidth() {
		return mWidth;
	}

	public void remove() {
		mPolylines.remove(this);
		mOnChange.run();
	}
}
