/*
 * Callbacks reporting each completed category or region selection.
 */
package de.mirorix.uifilter;

public interface IWWFilterFragmentListener {
	void onWhatSelected(String categoryIds, String categoryName);

	void onWhereSelected(String regionId, String regionName, String useAsAdditionalSearch);
}
