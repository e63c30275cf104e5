/*
 * Keeps the set of tours or POIs shown in a detail list, plus a separate search-result set. Each
 * change is pushed to the registered IDetailListFragment listeners. Both sets are HashSets, so
 * duplicates by equals/hashCode are dropped and iteration order is not defined. Listeners get the
 * live element set, not a copy.
 */
package de.mirorix.objects;

import de.mirorix.fragments.IDetailListFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DetailListObjectContainer implements Iterable<TourOrPoi> {

  private Set<TourOrPoi> mElements;
  private Set<TourOrPoi> mSearchResult;
  private List<IDetailListFragment> mListeners;

  public DetailListObjectContainer() {
    mElements = new HashSet<TourOrPoi>();
    mSearchResult = new HashSet<TourOrPoi>();
    mListeners = new ArrayList<IDetailListFragment>();
  }

  public void clearElements() {
    mElements.clear();
    for (IDetailListFragment dlf : mListeners) {
      if (dlf != null) {
        dlf.onDetailListElementsCleared();
      }
    }
  }

  /**
   * First removes all given items, firing a removal event if any were present. Then it re-adds
   * only enabled ones, so an item that was shown and is now disabled disappears. Returns the items
   * actually added, the same list the listeners receive.
   */
  public List<TourOrPoi> addPublishedOrOwn(Collection<? extends TourOrPoi> items) {
    if (items != null) {
      removeAll(items);
    }
    List<TourOrPoi> newElements = new ArrayList<TourOrPoi>();
    if (items != null) {
      for (TourOrPoi top : items) {
        if (top.isEnabled()) {
          if (mElements.add(top)) {
            newElements.add(top);
          }
        }
      }
    }
    informListenersOnNewElements(newElements);
    return newElements;
  }

  /**
   * Returns the live set; changing it directly fires no listener events.
   */
  public Set<TourOrPoi> getElements() {
    return mElements;
  }

  /**
   * Unlike addPublishedOrOwn, this filters on hasTitle and removes nothing first. Items already
   * present stay as they are and are not reported as new.
   */
  public void addAll(Collection<? extends TourOrPoi> items) {
    List<TourOrPoi> newElements = new ArrayList<TourOrPoi>();
    if (items != null) {
      for (TourOrPoi top : items) {
        if (top.hasTitle()) {
          if (mElements.add(top)) {
            newElements.add(top);
          }
        }
      }
    }
    informListenersOnNewElements(newElements);
  }

  public void remove(TourOrPoi top) {
    if (mElements.remove(top)) {
      for (IDetailListFragment dlf : mListeners) {
        if (dlf != null) {
          dlf.onDetailListElementRemoved(mElements, top);
        }
      }
    }
  }

  /**
   * items must be non-null. Listeners are told only if at least one element was really removed.
   */
  public void removeAll(Collection<? extends TourOrPoi> items) {
    if (mElements.removeAll(items)) {
      for (IDetailListFragment dlf : mListeners) {
        if (dlf != null) {
          dlf.onDetailListElementsRemoved(mElements, items);
        }
      }
    }
  }

  /**
   * Because of HashSet order, this is an arbitrary element, not the first one inserted.
   */
  public TourOrPoi first() {
    return mElements.size() > 0 ? mElements.iterator().next() : null;
  }

  public int size() {
    return mElements.size();
  }

  /**
   * Results add up across calls instead of replacing earlier ones. An empty collection is ignored
   * without notifying anyone, and result must be non-null.
   */
  public void setSearchResult(Collection<TourOrPoi> result) {
    if (result.size() > 0) {
      mSearchResult.addAll(result);
      for (IDetailListFragment dlf : mListeners) {
        if (dlf != null) {
          dlf.onDetailListSearchResult(mSearchResult);
        }
      }
    }
  }

  public boolean hasSearchResult() {
    return mSearchResult.size() > 0;
  }

  /**
   * Listeners get the normal element set back so they can show it again.
   */
  public void clearSearchResult() {
    mSearchResult.clear();
    for (IDetailListFragment dlf : mListeners) {
      if (dlf != null) {
        dlf.onDetailListSearchResultCleared(mElements);
      }
    }
  }

  public Set<TourOrPoi> getSearchResult() {
    return mSearchResult;
  }

  @Override
  public Iterator<TourOrPoi> iterator() {
    return mElements.iterator();
  }

  /**
   * Duplicate registrations are ignored. Null entries are skipped in every notification loop.
   */
  public void addListener(IDetailListFragment listener) {
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  private void informListenersOnNewElements(List<TourOrPoi> newElements) {
    if (newElements.size() > 0) {
      for (IDetailListFragment dlf : mListeners) {
        if (dlf != null) {
          dlf.onDetailListElementsAdded(mElements, newElements);
        }
      }
    }
  }

  /**
   * Sends an empty "added" list with the current set, making every listener redraw without any
   * data change.
   */
  public void refreshListeners() {
    for (IDetailListFragment dlf : mListeners) {
      if (dlf != null) {
        dlf.onDetailListElementsAdded(mElements, new ArrayList<TourOrPoi>());
      }
    }
  }
}
