// Stand-in for the map library's Tile (one image of a tile overlay), written from the app's use of it.
package com.google.android.gms.maps.model;

/**
 * Encoded image of one map tile with its size in pixels.
 */
public final class Tile {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
