/*
 * Converts latitude and longitude in degrees into Web Mercator tile numbers. For example, latitude
 * 0 and longitude 0 at zoom 1 give x=1, y=1, and the result carries no layer.
 */
package de.mirorix.saveoffline;

public class TileUtils {

	public static TileInfo getMapTileFromCoordinates(final double latitude,
			final double longitude, final int zoomLevel) {
		int ytile = (int) Math
				.floor((1 - Math.log(Math.tan(latitude * Math.PI / 180) + 1
						/ Math.cos(latitude * Math.PI / 180))
						/ Math.PI)
						/ 2 * (1 << zoomLevel));
		int xtile = (int) Math.floor((longitude + 180) / 360 * (1 << zoomLevel));
		return new TileInfo(xtile, ytile, zoomLevel, null);
	}

	/**
	 * Shifts diagonally, because factor is added to both x and y.
	 */
	public static TileInfo getRelativeTileInfo(TileInfo absoluteTile,
			int factor) {
		return new TileInfo(absoluteTile.x + factor, absoluteTile.y + factor,
				absoluteTile.zoom, absoluteTile.mapLayer);
	}

	
}
