// Stand-in for the map library's MarkerOptions, written from the app's use of it.
package com.google.android.gms.maps.model;

/**
 * Describes a marker before it is added to the map; every setter returns this options object.
 */
public final class MarkerOptions {
	LatLng mPosition;
	String mTitle;
	String mSnippet;
	BitmapDescriptor mIcon;
	float mRotation;
	/** Point of the icon placed at the position, as fractions of its width and height. */
	float mAnchorU = 0.5f;
	float mAnchorV = 1f;
	/**
	 * Nothing reads these two, so unlike the library no marker here can be dragged or lie flat on
	 * the map.
	 */
	private boolean mDraggable;
	private boolean mFlat;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		mRotation = rotation;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		mDraggable = draggable;
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		mFlat = flat;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public float getRotation() {
		return mRotation;
	}
}
