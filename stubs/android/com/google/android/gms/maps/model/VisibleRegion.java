// Stand-in for the map library's VisibleRegion, written from the app's use of it.
package com.google.android.gms.maps.model;

/**
 * The part of the earth the map view shows: its bottom corners and the bounds around the whole
 * view.
 */
public final class VisibleRegion {
	/** Position at the bottom left corner of the view. */
	public final LatLng nearLeft;
	/** Position at the bottom right corner of the view. */
	public final LatLng nearRight;
	/** Smallest bounds holding all four corners of the view. */
	public final LatLngBounds latLngBounds;

	/**
	 * Unlike the library's VisibleRegion, this stub has no far corners (farLeft, farRight).
	 */
	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLngBounds latLngBounds) {
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.latLngBounds = latLngBounds;
	}
}
