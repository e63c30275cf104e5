/*
 * Lists the presets for a detail list's selected tab and maps each to a tab position.
 */
package de.mirorix.utils;

public enum DetailListPreselectedTab {
	DISTANCEORRANK, ALPHABET, RANKING, DISTANCE, LENGTH, DATE, DEFAULT, PRICE;

	public static DetailListPreselectedTab fromOrdinal(final int index) {
		// Returns null for an index outside 0 to 7, so reordering the constants changes what
		// stored ordinals decode to.
		return index < values().length && index >= 0 ? values()[index] : null;
	}

	public static int getMappedTabIndex(final DetailListPreselectedTab tab) {
		int result = 0;
		switch (tab) {
			case DISTANCE:
				result = 2;
				break;
			case RANKING:
				result = 3;
				break;
			case LENGTH:
				result = 4;
				break;
			case PRICE:
				result = 3;
				break;
			case DISTANCEORRANK:
				result = 2;
				break;
			default:
				break;
		}
		return result;
	}
}
