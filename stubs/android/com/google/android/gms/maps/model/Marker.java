// Stand-in for the map library's Marker, written from the app's use of it.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on the map, made by the map from its options. At most one marker of a map has its info
 * window shown. The map hears of every change, so its view shows the marker as it is now.
 */
public final class Marker {
	/** The map's markers, which this one leaves on {@link #remove()}. */
	private final Collection<Marker> mMarkers;
	/** Tells the map that the marker changed. */
	private final Runnable mOnChange;
	private LatLng mPosition;
	private final String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private float mRotation;
	/** Point of the icon placed at the position, as fractions of its width and height. */
	private final float mAnchorU;
	private final float mAnchorV;
	private boolean mInfoWindowShown;

	/**
	 * Called by the map, which has already put the marker into its markers.
	 */
	public Marker(MarkerOptions options, Collection<Marker> markers, Runnable onChange) {
		mMarkers = markers;
		mOnChange = onChange;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon;
		mRotation = options.mRotation;
		mAnchorU = options.mAnchorU;
		mAnchorV = options.mAnchorV;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		mOnChange.run();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
		mOnChange.run();
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		mOnChange.run();
	}

	public void setRotation(float rotation) {
		mRotation = rotation;
		mOnChange.run();
	}

	public float getRotation() {
		return mRotation;
	}

	/**
	 * Closes the info window of any other marker of the map.
	 */
	public void showInfoWindow() {
		for (Marker marker : mMarkers) {
			marker.mInfoWindowShown = false;
		}
		mInfoWindowShown = true;
		mOnChange.run();
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
		mOnChange.run();
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public void remove() {
		mInfoWindowShown = false;
		mMarkers.remove(this);
		mOnChange.run();
	}

	/** The stand-in's map view: the icon, null for the default pin. */
	public BitmapDescriptor icon() {
		return mIcon;
	}

	/** The stand-in's map view: the anchor's fraction of the icon's width. */
	public float anchorU() {
		return mAnchorU;
	}

	/** The stand-in's map view: the anchor's fraction of the icon's height. */
	public float anchorV() {
		return mAnchorV;
	}
}
