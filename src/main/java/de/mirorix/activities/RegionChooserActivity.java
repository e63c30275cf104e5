/*
 * Lets the user pick a region through three action-bar tabs (region list, geographic spinner and
 * search). The choice is either returned to a calling activity or used to open
 * DetailListTabActivity. Intent extras supply the tree type, category ids, source ids, header text
 * and a preselected region. onCreate starts LoadRegionTreeTask, which fetches the region tree,
 * fills the flat region list through the API and hands both to the fragment in
 * R.id.realtabcontent. It then starts CheckContentTask, which marks the countries, provinces and
 * regions that have content for the categories and notifies the fragment again. A menu toggle
 * hides empty regions and re-applies the data to the current fragment.
 */
package de.mirorix.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.IRegionChooserFragment;
import de.mirorix.fragments.RegionListFragment;
import de.mirorix.fragments.RegionSearchFragment;
import de.mirorix.fragments.RegionSpinnerFragment;
import de.mirorix.fragments.TabListener;
import de.mirorix.location.LocationLoader;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.DetailListPreselectedTab;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimerTask;

public class RegionChooserActivity extends SherlockFragmentActivity implements ActionBarManager.GlobalTabListener {
	public static final String CATEGORY_IDS_KEY = "categoryIds";
	public static final String CATEGORY_NAME_KEY = "categoryName";
	public static final String SOURCE_IDS_KEY = "source_ids";
	public static final String TREE_TYPE_KEY = "treeType";
	public static final String HEADER_TEXT_KEY = "headerText";
	public static final String SELECTED_REGION_ID_KEY = "selectedRegionId";
	private static final String REGION_TAB_TAG = "tag_regions";
	private static final String GEO_TAB_TAG = "tag_geo";
	private static final String SEARCH_TAB_TAG = "tag_search";

	/**
	 * Null until LoadRegionTreeTask assigns it on its worker thread; mAllRegions starts empty and
	 * is filled by cleanUpRegionTree.
	 */
	private List<Region> mRegionTree;
	private List<Region> mAllRegions;
	private OAApiV1 mApi;
	private String[] mCategoryIds;
	/**
	 * The raw comma-separated ids are forwarded as-is to DetailListTabActivity, while mCategoryIds
	 * holds the split form; for example, "12,34" becomes {"12", "34"}.
	 */
	private String mCategoryIdsString;
	private String mCategoryName;
	private String[] mSourceIds;
	private ActionBarManager mActionBarManager;
	private TreeType mTreeType;
	private String mHeaderText;
	private boolean mFlagHideEmptyRegions = false;
	private String mSelectedRegionId;
	private LoadRegionTreeTask mLoadRegionTreeTask;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		this.setContentView(R.layout.region_chooser_activity);
		mApi = OAApiV1.instance(this);
		mAllRegions = new ArrayList<Region>();
		String treeTypeString = getIntent().getStringExtra(TREE_TYPE_KEY);
		// A missing extra gives null, and TreeType.valueOf throws IllegalArgumentException for a
		// name that is not a TreeType constant.
		mTreeType = treeTypeString != null ? TreeType.valueOf(treeTypeString) : null;
		mCategoryName = getIntent().getStringExtra(CATEGORY_NAME_KEY);
		mCategoryIdsString = getIntent().getStringExtra(CATEGORY_IDS_KEY);
		mCategoryIds = mCategoryIdsString != null ? mCategoryIdsString.split(",") : null;
		mHeaderText = getIntent().getStringExtra(HEADER_TEXT_KEY);

		if (getIntent().hasExtra(SOURCE_IDS_KEY)) {
			mSourceIds = getIntent().getStringArrayExtra(SOURCE_IDS_KEY);
		}
		if (getIntent().hasExtra(SELECTED_REGION_ID_KEY)) {
			mSelectedRegionId = getIntent().getStringExtra(SELECTED_REGION_ID_KEY);
		}

		mActionBarManager = new ActionBarManager(this);
		createAndAddTabs();
		if (mHeaderText != null) {
			getSupportActionBar().setTitle(mHeaderText);
		}
		// start the background task to load the region tree
		if (mRegionTree == null) {
			mLoadRegionTreeTask = new LoadRegionTreeTask();
			mLoadRegionTreeTask.executeWrapped();
		}

	}

	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt doInBackground, but it keeps onPostExecute from
		// running; stopProgress cancels the delayed dialog timer and closes any dialog that is
		// still showing.
		if (mLoadRegionTreeTask != null) {
			mLoadRegionTreeTask.cancel(false);
			mLoadRegionTreeTask.stopProgress();
		}
		super.onDestroy();
	}

	private void createAndAddTabs() {
		Bundle bundle = new Bundle();
		// Only the geographic tab receives the preselected region id.
		if (mSelectedRegionId != null) {
			bundle.putString(SELECTED_REGION_ID_KEY, mSelectedRegionId);
		}

		mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(getString(R.string.Regionen)),
				new TabListener<RegionListFragment>(this, REGION_TAB_TAG, RegionListFragment.class));

		mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(getString(R.string.Geografisch)),
				new TabListener<RegionSpinnerFragment>(this, GEO_TAB_TAG, RegionSpinnerFragment.class, bundle));

		mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(getString(R.string.Suche)),
				new TabListener<RegionSearchFragment>(this, SEARCH_TAB_TAG, RegionSearchFragment.class));

		mActionBarManager.init(getSupportActionBar());
		mActionBarManager.setGlobalTabListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.regionchooseractivity_menu, menu);
		// The hide-empty-regions item is visible only when category ids were given, which
		// CheckContentTask needs; its check mark mirrors mFlagHideEmptyRegions.
		menu.findItem(R.id.regionchooseractivity_check_content).setVisible(isCategorySelected()).setChecked(mFlagHideEmptyRegions);
		MenuItem overflowItem = menu.findItem(R.id.regionchooseractivity_submenu_mehr);
		// The overflow submenu is hidden when none of its items is visible.
		overflowItem.setVisible(overflowItem.getSubMenu().hasVisibleItems());
		return true;
	}

	/**
	 * When started for a result, the intent is passed back unchanged and the activity finishes.
	 * Otherwise the method acts only on a "regionId" extra and needs a tree type extra, because
	 * mTreeType.name() is called. "useUserLocationAsRegion" waits for a location and opens the
	 * DISTANCE tab. A null id or "useAllRegions" opens the RANKING tab without a regions extra.
	 * Any other id is passed as a one-element array.
	 */
	public void setSelection(final Intent data) {
		if (getCallingActivity() != null) {
			setResult(RESULT_OK, data);
			finish();
		} else if (data.hasExtra("regionId")) {
			final Intent intent = new Intent(this, DetailListTabActivity.class);
			intent.putExtra("ACTIVITY_MODE", 10);
			intent.putExtra("categoryIds", mCategoryIdsString);
			intent.putExtra("treeType", mTreeType.name());
			intent.putExtra("headerText", mCategoryName);
			String selectedRegionId = data.getStringExtra("regionId");
			if (selectedRegionId != null && selectedRegionId.equals("useUserLocationAsRegion")) {
				LocationLoader loader = new LocationLoader(this);
				loader.setListener(new LocationLoader.ILocationLoaderListener() {
					@Override
					public void onLocationLoaded(final Location currentLocation) {
						intent.putExtra("startTabKey", DetailListPreselectedTab.DISTANCE.name());
						intent.putExtra("useUserLocationAsRegion", currentLocation);
						// The detail list opens only from this callback, so nothing starts until a
						// location has been delivered.
						startActivity(intent);
					}
				});
				loader.loadUserLocation();
			} else {
				intent.putExtra("startTabKey", DetailListPreselectedTab.RANKING.name());
				if (selectedRegionId != null && !selectedRegionId.equals("useAllRegions")) {
					intent.putExtra("regions", new String[] { selectedRegionId });
				}
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = true;
		// handleHomeAsUp runs for every item, and its result is ignored; the return value depends
		// only on the branches below.
		mActionBarManager.handleHomeAsUp(menuItem);

		if (menuItem.getItemId() == R.id.regionchooseractivity_check_content) {
			// A checkable menu item does not toggle itself, so the state is flipped here and
			// copied into the flag.
			menuItem.setChecked(!menuItem.isChecked());
			mFlagHideEmptyRegions = menuItem.isChecked();
			// Re-applies the data with the new flag; mRegionTree is still null if loading has not
			// finished.
			IRegionChooserFragment fragment = (IRegionChooserFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				// apply to the active Fragment
				fragment.onElementsLoaded(mAllRegions, mRegionTree, mFlagHideEmptyRegions);
			}
		} else {
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * AsyncTask to load the region tree from the API and hand it to the
	 * current fragment, if there is one.
	 */
	private class LoadRegionTreeTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private ProgressTimer progressTimer;

		@SuppressLint("NewApi")
		public void executeWrapped(final Void... params) {
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		/**
		 * Locking the timer, as the UI Runnable does, keeps cancellation from interleaving with
		 * the Runnable's isCancelled check and dialog creation.
		 */
		private void stopProgress() {
			if (progressTimer != null) {
				synchronized (progressTimer) {
					progressTimer.cancel();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressTimer = new ProgressTimer();

			// The dialog appears only if loading takes longer than 400 ms. The timer fires off the
			// UI thread, so the dialog is created through runOnUiThread.
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(RegionChooserActivity.this, "", getString(R.string._Wird_geladen_____), true, true, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(final DialogInterface dialog) {
											dialog.dismiss();
											// Cancelling the dialog finishes the activity, and
											// onDestroy then cancels this task.
											RegionChooserActivity.this.finish();
										}
									});
								}
							}
						}
					});
				}
			}, 400);

		}

		@Override
		protected Void doInBackground(final Void... params) {
			// Both lists are written here on the worker thread and read in onPostExecute on the UI
			// thread.
			mRegionTree = mApi.getRegionTree();
			mApi.cleanUpRegionTree(mRegionTree, mAllRegions);
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			stopProgress();

			Log.e(getClass(), "Loaded " + mAllRegions.size());
			IRegionChooserFragment fragment = (IRegionChooserFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				Log.e(getClass(), "Regions added to fragment");
				fragment.onElementsLoaded(mAllRegions, mRegionTree, mFlagHideEmptyRegions);
			}

			// The content check starts only after loading, because it walks mRegionTree.
			new CheckContentTask().executeWrapped();
		}
	}

	/**
	 * gets the region ids for each category and the source ids from the API
	 * and sets the content flag on the regions (mRegionTree)
	 */
	private class CheckContentTask extends AsyncTask<Void, Void, Void> {

		@SuppressLint("NewApi")
		public void executeWrapped(final Void... params) {
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected Void doInBackground(final Void... params) {
			// Without category ids no flags change, and onPostExecute still notifies the fragment.
			if (mCategoryIds == null) {
				Log.e(getClass(), "Aborted blankout task cause categoryId is missing");
			} else {
				// get the region ids from the OA API
				HashSet<String> regionIds = new HashSet<String>();
				for (int i = 0; i < mCategoryIds.length; i++) {
					HashSet<String> categoryRegionIds = mApi.getRegionIdsOfCategory(mCategoryIds[i], mSourceIds);
					if (categoryRegionIds != null) {
						regionIds.addAll(categoryRegionIds);
					}
				}
				// If no category returns region ids, all content flags keep their previous values.
				if (regionIds.size() > 0) {
					Log.e(getClass(), "got regions ids of category");
					// Walks country, then province, then region. A province has content when at
					// least one of its regions has it, and a country when at least one of its
					// provinces has it. For example, 3 regions all without content give
					// countNoContentRegion 3, which equals the size, so the province is set to
					// false. A province with no regions gives 0 == 0 and is also false.
					for (int i = 0; i < mRegionTree.size(); i++) {
						Region country = mRegionTree.get(i);
						ArrayList<Region> provinces = country.getRegion();
						int countNoContentProvince = 0;
						for (int j = 0; j < provinces.size(); j++) {
							Region province = provinces.get(j);
							ArrayList<Region> regions = province.getRegion();
							int countNoContentRegion = 0;
							for (int k = 0; k < regions.size(); k++) {
								Region region = regions.get(k);
								String id = region.getId();
								// The province and country flags read here are their values from
								// before this pass, because they are reassigned only after their
								// children, so a parent already marked empty keeps all of its
								// children empty.
								if (country.hasContent() && province.hasContent() && regionIds.contains(id)) {
									region.setHasContent(true);
								} else {
									region.setHasContent(false);
									countNoContentRegion++;
								}
							}
							province.setHasContent(countNoContentRegion != regions.size());
							if (!province.hasContent()) {
								countNoContentProvince++;
							}
						}
						country.setHasContent(countNoContentProvince != provinces.size());
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			Log.e(getClass(), "blank out task finished");
			IRegionChooserFragment fragment = (IRegionChooserFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				fragment.onRegionContentChecked();
			}
		}
	}

	/**
	 * @return a List of all loaded Regions
	 */
	public List<Region> getAllRegions() {
		return mAllRegions;
	}

	/**
	 * @return a Tree representation of the Regions
	 */
	public List<Region> getRegionTree() {
		return mRegionTree;
	}

	public boolean shouldHideEmptyRegions() {
		return mFlagHideEmptyRegions;
	}

	/**
	 * True only for a non-null, non-empty id array.
	 */
	public boolean isCategorySelected() {
		return mCategoryIds != null && mCategoryIds.length > 0;
	}

	@Override
	public void onTabSelected(final String tag) {
		// try to hide the keyboard, when switching the tab
		View v = getCurrentFocus();
		// Hides the soft keyboard only when a view has focus, because the window token comes from
		// that view.
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
