// Stand-in for the map library's Marker, written from the app's use of it.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on the map, made by the map from its options. At most one marker of a map has its info
 * window shown.
 */
public final class Marker {
	/** The map's markers, which this one leaves on {@link #remove()}. */
	private final Collection<Marker> mMarkers;
	private LatLng mPosition;
	private final String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private float mRotation;
	private boolean mInfoWindowShown;

	/**
	 * Called by the map, which has already put the marker into its markers.
	 */
	public Marker(MarkerOptions options, Collection<Marker> markers) {
		mMarkers = markers;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon;
		mRotation = options.mRotation;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public void setRotation(float rotation) {
		mRotation = rotation;
	}

	/**
	 * Closes the info window of any other marker of the map.
	 */
	public void showInfoWindow() {
		for (Marker marker : mMarkers) {
			marker.mInfoWindowShown = false;
		}
		mInfoWindowShown = true;
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
	}

	public void remove() {
		mInfoWindowShown = false;
		mMarkers.remove(this);
	}
}
