// Stand-in for the map library's TileOverlay, written from the app's use of it.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Tiles drawn over the map, made by the map from its options.
 */
public final class TileOverlay {
	/** The map's overlays, which this one leaves on {@link #remove()}. */
	private final Collection<TileOverlay> mTileOverlays;
	/** Tells the map that the overlay changed. */
	private final Runnable mOnChange;
	private final TileProvider mTileProvider;
	/**
	 * Fixed at creation: the library's TileOverlay can change it with setZIndex, which this stub
	 * lacks.
	 */
	private final float mZIndex;

	/**
	 * Called by the map, which has already put the overlay into its overlays.
	 */
	public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> tileOverlays, Runnable onChange) {
		mTileOverlays = tileOverlays;
		mOnChange = onChange;
		mTileProvider = options.getTileProvider();
		mZIndex = options.mZIndex;
	}

	public float getZIndex() {
		return mZIndex;
	}

	public void remove() {
		mTileOverlays.remove(this);
		mOnChange.run();
	}
}
