/*
 * Looks up category items by id across several category trees on a background thread, reporting
 * each find as it happens and the full list at the end. Progress is published as a tree type and
 * item pair, which onProgressUpdate unpacks for the listener. onPostExecute passes the collected
 * array only when it is non-empty.
 */
package de.mirorix.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CategoryItemCollectorTask extends AsyncTask<String, Object, CategoryItem[]> {

	public interface CategoryItemCollectorListener {
		public void onCategoryItemsCollected(CategoryItem[] items);

		public void onCategoryItemCollected(TreeType treeType, CategoryItem item);
	}

	private Context mContext;
	private CategoryItemCollectorListener mListener;

	public CategoryItemCollectorTask(final Context context, final CategoryItemCollectorListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void startCollecting(final String... params) {
		if (Build.VERSION.SDK_INT >= 11) {
			executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}

	@Override
	protected CategoryItem[] doInBackground(final String... params) {

		ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
		OAApiV2 api = OAApiV2.instance(mContext);

		// copy the ids so the given params are not modified
		List<String> ids = new ArrayList<String>(Arrays.asList(params));
		List<TreeType> trees = new ArrayList<TreeType>();
		trees.add(TreeType.POI);
		trees.add(TreeType.HUT);
		trees.add(TreeType.TOPTIP);
		trees.add(TreeType.SKIRESORT);

		// The id is dropped from the list so it is not searched for in the other trees.
		if (AppProperties.hasConditions() && ids.contains("conditions")) {
			// the "conditions" id loads the conditions tree, but only if the app has conditions
			trees.add(TreeType.CONDITION);
			ids.remove("conditions");
		}

		// two passes; trees that could not be loaded in the first pass are tried again
		for (int isCache = 0; isCache < 2; isCache++) {

			// The first pass asks the API with true and the second with false. Trees removed in
			// the first pass are not loaded again, so the second pass only retries trees that came
			// back null.
			for (Iterator<TreeType> treeIterator = trees.iterator(); treeIterator.hasNext() && !isCancelled();) {
				TreeType tree = treeIterator.next();

				Log.e(getClass(), "Looking for ids in tree " + tree.name());
				CategoryItem root = api.getCategoryTree(mContext, tree, isCache == 0);

				// tree could not be loaded
				if (root == null) {
					Log.e(getClass(), tree.name() + " was null");
					// continue skips the removal below, which keeps the tree for the second pass.
					continue;
				} else {

					// conditions tree
					if (tree == TreeType.CONDITION) {
						// The whole conditions tree is added as one item, without any id lookup.
						items.add(root);
						publishProgress(tree, root);
					}

					// all other trees
					else {

						for (Iterator<String> idIterator = ids.iterator(); idIterator.hasNext() && !isCancelled();) {
							String id = idIterator.next();

							CategoryItem item = root.findById(id);
							if (item != null) {
								Log.e(getClass(), "found " + id + " in tree " + tree.name());
								items.add(item);
								// A found id is removed so later trees and the second pass do not
								// add it again; ids never found are simply absent from the result.
								idIterator.remove();
								publishProgress(tree, item);
							} else {
								Log.e(getClass(), id + " not contained in tree " + tree.name());
							}
						}
					}
				}
				// every loaded tree only gets parsed once
				treeIterator.remove();
			}
		}
		return items.toArray(new CategoryItem[items.size()]);
	}

	@Override
	public void onProgressUpdate(final Object... progress) {
		if (mListener != null && progress.length > 1) {
			mListener.onCategoryItemCollected((TreeType) progress[0], (CategoryItem) progress[1]);
		}
	}

	@Override
	public void onPostExecute(final CategoryItem[] result) {
		if (mListener != null && result.length > 0) {
			mListener.onCategoryItemsCollected(result);
		}
	}
}
