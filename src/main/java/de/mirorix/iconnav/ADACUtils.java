/*
 * Computes the side length of the square cells of a three-column icon grid from the display size
 * and the spacing dimension; the class holds only static members and cannot be instantiated.
 */
package de.mirorix.iconnav;

import android.content.Context;
import android.util.DisplayMetrics;

import de.mirorix.alpregio.TirolerWanderhotels.R;

/**
 * Sizes of the icon grid layout.
 */
public final class ADACUtils {

	/** Number of icons in a row of the grid. */
	private static final int GRID_COLUMNS = 3;

	private ADACUtils() {
	}

	/**
	 * Side length in pixels of a square grid cell: the narrower screen side split into three
	 * cells with the item spacing before, between and after them; e.g. 720 px with 16 px spacing
	 * gives 218 px.
	 */
	public static int getGridItemSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The narrower side is used, so the cell size stays the same in portrait and landscape.
		int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		int spacing = context.getResources().getDimensionPixelSize(R.dimen.iconnavigation_item_spacing);
		return (screenWidth - (GRID_COLUMNS + 1) * spacing) / GRID_COLUMNS;
	}
}
