/*
 * Reports each tour or POI that scrolls into view to UsageTracing as a teaser, at most once per
 * listener instance. onScroll walks the visible adapter positions and skips GPX tracks, routing
 * tours and section rows. It records an id in mTraced the first time that id is seen, so later
 * scrolls do not report it again.
 */
package de.mirorix.tracing;

import android.widget.AbsListView;

import de.mirorix.adapters.DetailListAdapter;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.HashSet;
import java.util.Set;

public class TracingListItemListener implements AbsListView.OnScrollListener {
	
	private DetailListAdapter mAdapter;
	private UsageTracing mUsageTracing;
	
	final private Set<String> mTraced;
	
	public TracingListItemListener(DetailListAdapter adapter) {
		mAdapter = adapter;
		mUsageTracing = UsageTracing.instance();
		mTraced = new HashSet<String>();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {		
		for (int i = 0; i < visibleItemCount; i++) {
			// Visible rows map to adapter positions starting at firstVisibleItem, and every item
			// is cast to TourOrPoi.
			TourOrPoi test  = (TourOrPoi) mAdapter.getItem(i + firstVisibleItem);
			
			if (!test.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) && !test.getType().equals(DetailedTourOrPoiType.routingTour.name()) && !test.getType().equals("section")) {
				if (mTraced.contains(test.getId())) {
				} else {
					Log.e(getClass(), "not contained... added " + test.getId());
					mTraced.add(test.getId());
					mUsageTracing.onLoadedObject(UsageTracing.AspectX.TEASER, test.getId());
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
