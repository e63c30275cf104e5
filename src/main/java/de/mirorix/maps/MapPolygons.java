/*
 * Maps each tile layer type to hard-coded outline polygons: inner areas, outer areas and the
 * positive and negative areas derived from them. Outlines are kept as flat degree arrays. On every
 * call they are turned into new Polygon objects with integer micro-degree coordinates, so callers
 * always get fresh arrays. getPositivePolygons and getNegativePolygons combine the inner and outer
 * lookups for a covering layer and a covered layer.
 */
package de.mirorix.maps;

/**
 * Coverage areas of the tile layers as rough outlines (a few dozen vertices each, accurate to a few
 * kilometres). The inner area of a layer is where its own data is complete, the outer area where
 * it has tiles at all, partly filled with OpenStreetMap data. Layers without a known area give
 * null.
 */
public class MapPolygons {

	/**
	 * Outlines as latitude/longitude pairs in degrees, in border order.
	 */
	private static final double[] SWITZERLAND = { 47.59, 7.59, 47.56, 8.22, 47.81, 8.65, 47.66, 9.18, 47.45, 9.64, 47.27, 9.53,
			47.06, 9.60, 46.87, 10.11, 46.98, 10.39, 46.62, 10.49, 46.50, 10.05, 46.23, 10.16, 46.35, 9.45, 46.05, 9.02, 45.82, 9.02,
			46.00, 8.77, 46.25, 8.42, 46.10, 8.03, 45.98, 7.66, 45.87, 7.17, 46.16, 6.78, 46.42, 6.80, 46.13, 5.96, 46.45, 6.06,
			46.95, 6.43, 47.25, 6.95, 47.50, 6.99 };

	/**
	 * Shares border vertices with SWITZERLAND, such as 47.27, 9.53, and with GERMANY, such as
	 * 47.50, 9.73, so the neighbouring outlines have these points in common.
	 */
	private static final double[] AUSTRIA = { 47.50, 9.73, 47.58, 9.96, 47.55, 10.45, 47.42, 10.98, 47.58, 11.60, 47.70, 12.20,
			47.60, 12.78, 47.85, 12.95, 48.26, 13.03, 48.57, 13.45, 48.77, 13.82, 48.77, 14.98, 49.02, 15.02, 48.80, 16.10, 48.62,
			16.94, 48.15, 17.16, 47.75, 17.07, 47.00, 16.45, 46.65, 16.00, 46.60, 15.00, 46.37, 14.50, 46.43, 13.70, 46.55, 13.00,
			46.65, 12.50, 46.76, 12.16, 47.08, 12.20, 47.00, 11.50, 46.77, 11.00, 46.76, 10.70, 46.84, 10.47, 46.85, 10.10, 47.06,
			9.60, 47.27, 9.53 };

	private static final double[] GERMANY = { 54.90, 8.60, 54.80, 9.90, 54.45, 11.30, 54.10, 12.10, 54.60, 13.40, 53.93, 14.22,
			52.85, 14.12, 52.35, 14.55, 51.15, 15.00, 50.87, 14.80, 50.70, 13.50, 50.32, 12.10, 49.90, 12.50, 49.30, 12.95, 48.77,
			13.82, 48.57, 13.45, 48.26, 13.03, 47.85, 12.95, 47.60, 12.78, 47.70, 12.20, 47.58, 11.60, 47.42, 10.98, 47.55, 10.45,
			47.58, 9.96, 47.50, 9.73, 47.66, 9.18, 47.81, 8.65, 47.56, 8.22, 47.59, 7.59, 48.00, 7.55, 48.60, 7.80, 48.97, 8.20,
			49.10, 6.70, 49.47, 6.36, 50.13, 6.12, 50.76, 6.02, 51.00, 5.87, 51.83, 6.00, 52.00, 6.70, 52.45, 7.00, 53.30, 7.20,
			53.75, 7.30, 53.60, 8.50, 54.10, 8.80 };

	private static final double[] SOUTH_TYROL = { 46.84, 10.47, 46.76, 10.70, 46.77, 11.00, 47.00, 11.50, 47.08, 12.20, 46.73,
			12.48, 46.45, 11.90, 46.24, 11.20, 46.40, 10.60, 46.62, 10.47 };

	private static final double[] NORTH_TYROL = { 46.84, 10.47, 47.10, 10.15, 47.40, 10.20, 47.55, 10.45, 47.42, 10.98, 47.58,
			11.60, 47.70, 12.20, 47.68, 12.50, 47.50, 12.78, 47.23, 12.10, 47.08, 11.90, 47.00, 11.50, 46.77, 11.00, 46.76, 10.70 };

	private static final double[] EAST_TYROL = { 47.08, 12.20, 47.00, 12.75, 46.75, 12.95, 46.65, 12.60, 46.76, 12.16, 46.90,
			12.10 };

	/**
	 * This area and EUROPE are rectangles given by their four corners; EUROPE's western edge has
	 * negative longitudes.
	 */
	private static final double[] SWITZERLAND_SURROUNDINGS = { 45.50, 5.60, 48.10, 5.60, 48.10, 10.90, 45.50, 10.90 };

	private static final double[] EUROPE = { 35.00, -11.00, 71.50, -11.00, 71.50, 32.00, 35.00, 32.00 };

	/**
	 * Area in which the layer's own data is complete.
	 */
	public static Polygon[] getInnerPolygons(MapLayerType layerType) {
		switch (layerType) {
			case OUTDOORACTIVE_SUMMER:
			case OUTDOORACTIVE_WINTER:
				// The result has one polygon per outline, in argument order, here four.
				return create(GERMANY, AUSTRIA, SWITZERLAND, SOUTH_TYROL);
			case SWISSTOPO:
				return create(SWITZERLAND);
			case TOPO_LAYER:
				return create(NORTH_TYROL, EAST_TYROL, SOUTH_TYROL);
			default:
				return null;
		}
	}

	/**
	 * Area in which the layer has tiles, with OpenStreetMap data outside its inner area.
	 */
	public static Polygon[] getOuterPolygons(MapLayerType layerType) {
		switch (layerType) {
			case OUTDOORACTIVE_SUMMER:
			case OUTDOORACTIVE_WINTER:
				return create(EUROPE);
			case SWISSTOPO:
				return create(SWITZERLAND_SURROUNDINGS);
			default:
				return null;
		}
	}

	/**
	 * Area in which tiles of the layer may be requested: its outer area, or its inner area when it
	 * has no outer one.
	 */
	public static Polygon[] getPositivePolygons(MapLayerType layerType) {
		Polygon[] polygons = getOuterPolygons(layerType);
		// Example: SWISSTOPO has an outer rectangle, so that rectangle is returned. TOPO_LAYER has
		// none, so its three Tyrol outlines are used. A layer with neither gives null.
		return polygons != null ? polygons : getInnerPolygons(layerType);
	}

	/**
	 * Area in which tiles of the covered layer need not be requested, because the covering layer
	 * drawn above it has complete data there: the covering layer's inner area. Null when both are
	 * the same layer.
	 */
	public static Polygon[] getNegativePolygons(MapLayerType coveringLayerType, MapLayerType coveredLayerType) {
		// A layer never excludes its own tiles; for two different layers the result is null when
		// the covering layer has no inner area.
		if (coveringLayerType == coveredLayerType) {
			return null;
		}
		return getInnerPolygons(coveringLayerType);
	}

	/**
	 * Each outline needs an even length; an odd trailing value is dropped by the integer division.
	 */
	private static Polygon[] create(double[]... outlines) {
		Polygon[] polygons = new Polygon[outlines.length];
		for (int i = 0; i < outlines.length; i++) {
			double[] outline = outlines[i];
			int sides = outline.length / 2;
			int[] latitudesE6 = new int[sides];
			int[] longitudesE6 = new int[sides];
			for (int k = 0; k < sides; k++) {
				// Degrees become rounded micro-degrees: 47.59 gives 47590000 and -11.00 gives
				// -11000000. Values up to 180 degrees fit in an int.
				latitudesE6[k] = (int) Math.round(outline[2 * k] * 1E6);
				longitudesE6[k] = (int) Math.round(outline[2 * k + 1] * 1E6);
			}
			polygons[i] = new Polygon(latitudesE6, longitudesE6, sides);
		}
		return polygons;
	}
}
