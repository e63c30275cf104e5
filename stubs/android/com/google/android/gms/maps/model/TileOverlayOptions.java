// Stand-in for the map library's TileOverlayOptions, written from the app's use of it.
package com.google.android.gms.maps.model;

/**
 * Describes a tile overlay before it is added to the map.
 */
public final class TileOverlayOptions {
	private TileProvider mTileProvider;
	float mZIndex;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		mTileProvider = tileProvider;
		return this;
	}

	public TileProvider getTileProvider() {
		return mTileProvider;
	}

	public float getZIndex() {
		return mZIndex;
	}

	/** Overlays with a higher z-index are drawn above lower ones. */
	public TileOverlayOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}
}
