/*
 * Callbacks for a region chooser: one when region content was checked, one delivering purchased
 * regions, those still downloading, and a removal flag.
 */
package de.mirorix.fragments;

import de.mirorix.objects.Region;

import java.util.List;

public interface IRegionChooserFragment {

	void onRegionContentChecked();

	void onElementsLoaded(List<Region> purchasedRegions,
			List<Region> downloadingPurchasedRegions, boolean removeListFragment);

}
