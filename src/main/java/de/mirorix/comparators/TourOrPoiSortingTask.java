/*
 * Sorts a list of tours or POIs in place on a background thread, then lets the adapter build its
 * section index for the given tab type. The optional callback runs after the task finishes.
 */
package de.mirorix.comparators;

import android.os.AsyncTask;
import android.os.Build;

import de.mirorix.adapters.DetailListAdapter;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.objects.TourOrPoi;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TourOrPoiSortingTask extends AsyncTask<IDetailListFragment.DetailListTabType, Void, Void> {

	private List<TourOrPoi> mElements;
	private Comparator<TourOrPoi> mComparator;
	private DetailListAdapter mAdapter;
	private Runnable mOnPostExecute;
	
	public TourOrPoiSortingTask(List<TourOrPoi> elements, Comparator<TourOrPoi> comparator, DetailListAdapter listAdapter, Runnable runOnPostExecute) {
		mElements = elements;
		mComparator = comparator;
		mAdapter = listAdapter;
		mOnPostExecute = runOnPostExecute;
	}
	
	/**
	 * From Honeycomb on, the thread pool executor is named explicitly so this task can run
	 * alongside other AsyncTasks instead of queueing serially.
	 */
	public void executeWrapped(IDetailListFragment.DetailListTabType... params) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else execute(params);
	}
	
	@Override
	protected Void doInBackground(
			IDetailListFragment.DetailListTabType... params) {
		
		Collections.sort(mElements, mComparator);
		
		// The tab type is optional. Without it, only the sort runs and the adapter's section
		// indexer is not rebuilt.
		if(params.length > 0)
			mAdapter.initializeSectionIndexer(params[0]);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		// onPostExecute runs on the main thread, so the callback can update views.
		if(mOnPostExecute != null)
			mOnPostExecute.run();
	}
}
