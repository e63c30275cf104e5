// Stand-in for the map library's TileProvider, written from the app's use of it.
package com.google.android.gms.maps.model;

/**
 * Source of the tiles of a tile overlay, addressed like web map tiles (x, y, zoom).
 */
public interface TileProvider {
	/** Returned when there is no tile at the asked place. */
	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
