package de.mirorix.activities;

import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The object container of a list screen, filled by its ElementLoaderTask from the task's own
 * thread while the screen's tab fragments join it on the main thread. A fragment that joins gets
 * the elements there are and from then on every change, none of them twice and none lost.
 */
class LoadingObjectContainer extends DetailListObjectContainer {

	@Override
	public synchronized List<TourOrPoi> addPublishedOrOwn(Collection<? extends TourOrPoi> items) {
		return super.addPublishedOrOwn(items);
	}

	@Override
	public synchronized void addAll(Collection<? extends TourOrPoi> items) {
		super.addAll(items);
	}

	@Override
	public synchronized void clearElements() {
		super.clearElements();
	}

	/** Gives the fragment the elements and the search result there are, then listens for it. */
	synchronized void join(IDetailListFragment listFragment) {
		listFragment.onDetailListElementsAdded(getElements(), new ArrayList<TourOrPoi>(getElements()));
		if (hasSearchResult()) {
			listFragment.onDetailListSearchResult(getSearchResult());
		}
		addListener(listFragment);
	}
}
