/*
 * Builds a tabbed object list. onCreate reads the mode and options from the intent, builds the
 * layout and one action-bar tab per sort order, then starts an ElementLoaderTask that fills the
 * shared LoadingObjectContainer. Each list or map fragment joins that container after it is
 * created and from then on follows its changes, so search, filter changes and reloads act on the
 * container and not on the fragments. The loader reports back through the task callbacks, which
 * drive the action-bar spinner, a delayed loading dialog and an alert when there is nothing to
 * show. The fragments call back in for the container, the mode and offline saving.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.SearchView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ElementLoaderTask;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.fragments.IDetailListFragment.DetailListTabType;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.TabListener;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.saveoffline.ISaveOfflineListener;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.utils.DetailListPreselectedTab;
import de.mirorix.utils.ProgressTimer;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

/**
 * The object list: one tab per sort order plus a map tab, all fed from one object container that
 * an ElementLoaderTask fills. The activity mode says what is listed: the objects of categories
 * (10, the default), the favorites (12), the own GPX tracks (13) or a list of object ids or a
 * full-text search (14). Condition lists get a time filter above the tabs; the action bar holds a
 * title search over the loaded objects.
 */
public class DetailListTabActivity extends SherlockFragmentActivity implements
		BaseMapFragment.MapFragmentContainerHolder, ElementLoaderTask.ElementLoaderActivityCallbacks,
		ConditionFilterView.FilterListener {

	/**
	 * Mode values read from the ACTIVITY_MODE_KEY extra. Any value other than 12, 13 or 14 takes
	 * createLoadBundle's default branch and is handled like MODE_CATEGORY by the tab and editing
	 * checks.
	 */
	private static final int MODE_CATEGORY = 10;
	private static final int MODE_FAVORITES = 12;
	private static final int MODE_TRACKS = 13;
	private static final int MODE_OBJECT_LIST = 14;

	/** Created with the activity, because restored fragments attach before onCreate's body runs. */
	private final LoadingObjectContainer mObjectContainer = new LoadingObjectContainer();
	/**
	 * Created in the field initializer on the thread that builds the activity. It is used only to
	 * delay each fragment's join to the container until after its attach.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Set once in onCreate from the intent; the fragments read it through getActivityMode.
	 */
	private int mActivityMode;
	private TreeType mTreeType;
	private String mHeaderText;
	/**
	 * Switches ski resort lists from the ranking tab to the snow depth and last snowfall tabs, and
	 * is also put into each list fragment's arguments.
	 */
	private boolean mSnowreport;

	private ActionBarManager mActionBarManager;
	private ConditionFilterView mConditionFilterView;
	/**
	 * Replaced on every reload by a task built from the old one, so its load bundle, including a
	 * changed condition filter, carries over. It is cancelled in onDestroy.
	 */
	private ElementLoaderTask mElementLoaderTask;
	private SaveContentsTask mSaveContentsTask;
	/**
	 * Timer for the delayed loading dialog. The same object is the lock shared by showing and
	 * dismissing that dialog.
	 */
	private ProgressTimer mProgressTimer;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		// The feature must be requested before any content is set. The loader callbacks switch
		// this spinner on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		Intent intent = getIntent();
		mActivityMode = intent.getIntExtra(AppProperties.ACTIVITY_MODE_KEY, MODE_CATEGORY);
		String treeTypeName = intent.getStringExtra("treeType");
		// valueOf throws on a name that is not a TreeType constant. A missing extra leaves the
		// tree type null, and outside the tracks mode that gives only the first three tabs.
		mTreeType = treeTypeName != null ? TreeType.valueOf(treeTypeName) : null;
		mHeaderText = intent.getStringExtra("headerText");
		mSnowreport = intent.getBooleanExtra("snowreport", false);

		// Distances are measured from the observed location; a location saved with the instance
		// only stands in when the observed one was lost with the process.
		LocationManagement.instance();
		if (instanceState != null && LocationManagement.CURRENT_LOCATION == null) {
			// The array holds latitude, then longitude, in the order onSaveInstanceState writes
			// them.
			double[] location = instanceState.getDoubleArray("currentLocation");
			if (location != null) {
				Location currentLocation = new Location("current");
				currentLocation.setLatitude(location[0]);
				currentLocation.setLongitude(location[1]);
				LocationManagement.CURRENT_LOCATION = currentLocation;
			}
		}

		// The layout must exist before the tabs are added, since the tab fragments are placed into
		// R.id.realtabcontent.
		createContentView();

		mActionBarManager = new ActionBarManager(this);
		createAndAddTabs();
		if (mHeaderText != null) {
			getSupportActionBar().setTitle(mHeaderText);
		}

		// Loading starts only once the tabs exist. Fragments attached in the meantime join through
		// onAttachFragment and receive whatever has been loaded by then.
		mElementLoaderTask = new ElementLoaderTask(this, this, mObjectContainer, createLoadBundle());
		mElementLoaderTask.loadElements();
	}

	/**
	 * The tab fragments go into R.id.realtabcontent; condition lists show their time filter above.
	 */
	private void createContentView() {
		LinearLayout rootView = new LinearLayout(this);
		rootView.setOrientation(LinearLayout.VERTICAL);

		// Only condition lists in category mode get the filter. Its start value TWO_WEEKS matches
		// the filter that createLoadBundle puts into the first load.
		if (mActivityMode == MODE_CATEGORY && mTreeType == TreeType.CONDITION) {
			mConditionFilterView = new ConditionFilterView(this);
			mConditionFilterView.setFilterValue(ConditionFilterView.TimeFilterValue.TWO_WEEKS);
			mConditionFilterView.setFilterListener(this);
			rootView.addView(mConditionFilterView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		FrameLayout tabContent = new FrameLayout(this);
		tabContent.setId(R.id.realtabcontent);
		// A height of 0 with weight 1 lets the tab content take all the space below the filter.
		rootView.addView(tabContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		setContentView(rootView);
	}

	private ElementLoaderTask.LoadBundle createLoadBundle() {
		Intent intent = getIntent();
		// Extras that are absent are passed on to the builder as null.
		ElementLoaderTask.LoadBundle loadBundle = new ElementLoaderTask.LoadBundle().treeType(mTreeType)
				.regions(intent.getStringArrayExtra("regions")).sourceIds(intent.getStringArrayExtra("source_ids"))
				.searchString(intent.getStringExtra("searchString"))
				.userLocation(intent.getParcelableExtra("useUserLocationAsRegion"));

		// Mode 10 and any unknown mode fall through to the default branch.
		switch (mActivityMode) {
			case MODE_FAVORITES:
				loadBundle.mode(ElementLoaderTask.Mode.FAVORITES);
				break;
			case MODE_TRACKS:
				loadBundle.mode(ElementLoaderTask.Mode.TRACKS);
				break;
			case MODE_OBJECT_LIST:
				loadBundle.mode(ElementLoaderTask.Mode.OBJECT_ID_LIST).externObjectList(
						intent.getStringExtra("externObjectIds"));
				break;
			default:
				// The categories are given by ids, by their positions in the tree or by name.
				loadBundle.mode(ElementLoaderTask.Mode.CATEGORY).categoryIds(intent.getStringExtra("categoryIds"))
						.treePositions(intent.getIntArrayExtra("positions"))
						.categoryName(intent.getStringExtra("categoryName"))
						.objectIds(intent.getStringArrayExtra("objectIds"));
				if (mTreeType == TreeType.CONDITION) {
					loadBundle.conditionFilterValue(ConditionFilterView.TimeFilterValue.TWO_WEEKS);
				}
				break;
		}
		return loadBundle;
	}

	/**
	 * The tab order keeps the positions that DetailListPreselectedTab maps to: the first sort
	 * order, the map, the distance, then ranking or price, then the length.
	 */
	private List<DetailListTabType> getTabTypes() {
		List<DetailListTabType> tabTypes = new ArrayList<DetailListTabType>();
		// Example: a tour category gets ALPHABET, MAP, DISTANCE, RANKING, LENGTH, DURATION and
		// DIFFICULTY; a condition category gets only DATE, MAP and DISTANCE.
		tabTypes.add(mTreeType == TreeType.CONDITION ? DetailListTabType.DATE : DetailListTabType.ALPHABET);
		tabTypes.add(DetailListTabType.MAP);
		tabTypes.add(DetailListTabType.DISTANCE);

		// Track lists ignore the tree type. Favorites and a null tree type add nothing beyond the
		// first three tabs.
		if (mActivityMode == MODE_TRACKS) {
			tabTypes.add(DetailListTabType.LENGTH);
			tabTypes.add(DetailListTabType.DURATION);
		} else if (mActivityMode != MODE_FAVORITES && mTreeType != null) {
			switch (mTreeType) {
				case TOUR:
					tabTypes.add(DetailListTabType.RANKING);
					tabTypes.add(DetailListTabType.LENGTH);
					tabTypes.add(DetailListTabType.DURATION);
					tabTypes.add(DetailListTabType.DIFFICULTY);
					break;
				case OFFER:
					tabTypes.add(DetailListTabType.PRICE);
					break;
				case SKIRESORT:
					if (mSnowreport) {
						tabTypes.add(DetailListTabType.DEPTHOFSNOW);
						tabTypes.add(DetailListTabType.LASTSNOWFALL);
					} else {
						tabTypes.add(DetailListTabType.RANKING);
					}
					break;
				case CONDITION:
					break;
				default:
					tabTypes.add(DetailListTabType.RANKING);
					break;
			}
		}
		return tabTypes;
	}

	private void createAndAddTabs() {
		// Favorites and tracks can be taken off the list; anything listed can be saved offline
		// where the app supports it.
		boolean editable = mActivityMode == MODE_FAVORITES || mActivityMode == MODE_TRACKS;
		// Read once when the tabs are built and handed to every list fragment in its arguments.
		boolean canSaveOffline = AppProperties.getOfflineSettings().offlineSavingEnabled();

		for (DetailListTabType tabType : getTabTypes()) {
			ActionBar.Tab tab = getSupportActionBar().newTab().setText(tabType.getCaptionResId());
			if (tabType == DetailListTabType.MAP) {
				// The map tab gets no arguments. Every tab is keyed by its tab type name, which
				// selectStartTab and resetListPositions use to find it again.
				mActionBarManager.addABNavigationItem(tab, new TabListener<MapFragmentContainer>(this, tabType.name(),
						MapFragmentContainer.class));
			} else {
				Bundle args = new Bundle();
				args.putString(DetailListTabType.BUNDLE_KEY_TABTYPE, tabType.name());
				args.putBoolean(DetailListFragment.KEY_DISPLAY_FAVORITES_SECTIONS, mActivityMode == MODE_FAVORITES);
				args.putBoolean(DetailListFragment.KEY_HAS_EDITABLE_CONTENT, editable);
				args.putBoolean(DetailListFragment.KEY_CAN_SAVE_OFFLINE, canSaveOffline);
				args.putBoolean("snowreport", mSnowreport);
				mActionBarManager.addABNavigationItem(tab, new TabListener<DetailListFragment>(this, tabType.name(),
						DetailListFragment.class, args));
			}
		}
		// init runs after all tabs are added and before a start tab is selected.
		mActionBarManager.init(getSupportActionBar());
		selectStartTab();
	}

	/**
	 * Selects the tab named by "startTabKey" (a tab name, a key of the app builder or a
	 * DetailListPreselectedTab name), or else the app's preselected one. A preselection without a
	 * matching tab falls back to its mapped position.
	 */
	private void selectStartTab() {
		ActionBar actionBar = getSupportActionBar();
		String startTabKey = getIntent().getStringExtra("startTabKey");
		DetailListPreselectedTab preselected = null;

		// Without the extra, the app-wide preselection decides.
		if (startTabKey == null) {
			preselected = DetailListPreselectedTab.fromOrdinal(AppProperties.getObjectListPreselectedItem());
		} else if (!mActionBarManager.containsAndShowsABNavigationItem(actionBar, startTabKey)) {
			DetailListTabType tabType = DetailListTabType.fromAlpBuilderKey(startTabKey);
			if (tabType != null && mActionBarManager.containsAndShowsABNavigationItem(actionBar, tabType.name())) {
				startTabKey = tabType.name();
			} else {
				// Compares the key with the preselection names, ignoring case. With no match,
				// preselected stays null, and the unchanged key then fails the check below, so the
				// first tab is selected.
				for (DetailListPreselectedTab tab : DetailListPreselectedTab.values()) {
					if (tab.name().equalsIgnoreCase(startTabKey)) {
						preselected = tab;
					}
				}
			}
		}

		if (preselected != null) {
			if (preselected == DetailListPreselectedTab.DISTANCEORRANK) {
				// Distances only sort once a location is known; the ranking stands in until then.
				startTabKey = LocationManagement.CURRENT_LOCATION != null ? DetailListTabType.DISTANCE.name()
						: DetailListTabType.RANKING.name();
			} else {
				startTabKey = preselected.name();
			}
		}

		if (startTabKey != null && mActionBarManager.containsAndShowsABNavigationItem(actionBar, startTabKey)) {
			mActionBarManager.selectNavigationItem(actionBar, startTabKey);
		} else {
			// Example: a preselection mapped to index 4 on a list with three tabs selects index 0,
			// because 4 is not below the tab count.
			int position = preselected != null ? DetailListPreselectedTab.getMappedTabIndex(preselected) : 0;
			actionBar.setSelectedNavigationItem(position < actionBar.getNavigationItemCount() ? position : 0);
		}
	}

	/**
	 * Tab fragments get the elements loaded so far and from then on every change of the object
	 * container. They are attached before they are created, so this waits for their creation.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof IDetailListFragment) {
			final IDetailListFragment listFragment = (IDetailListFragment) fragment;
			// The posted join runs after the current main-thread work, when the fragment's
			// creation has finished. Because every container change also runs on the main thread,
			// nothing can change between the join's snapshot and adding the listener.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mObjectContainer.join(listFragment);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search field sits in the action bar, so it is built with the action bar's themed
		// context.
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.Suche));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				// Returning false leaves the SearchView's own submit handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Emptying the field shows the whole list again.
				if (newText.length() == 0 && mObjectContainer.hasSearchResult()) {
					clearSearchResult();
				}
				return false;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				if (mObjectContainer.hasSearchResult()) {
					clearSearchResult();
				}
				return false;
			}
		});
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Suche).setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows the loaded objects whose title contains the query; without any, the list stays as it
	 * is.
	 */
	private void search(String query) {
		// Title and query are both lowercased with the German locale, so case does not matter. For
		// example, the query " Alm " becomes "alm" and matches the title "Almhütte". A query that
		// trims to empty matches every object that has a title.
		String needle = query.trim().toLowerCase(Locale.GERMAN);
		List<TourOrPoi> result = new ArrayList<TourOrPoi>();
		for (TourOrPoi tourOrPoi : mObjectContainer) {
			if (tourOrPoi.hasTitle() && tourOrPoi.getTitle().toLowerCase(Locale.GERMAN).contains(needle)) {
				result.add(tourOrPoi);
			}
		}

		if (result.size() == 0) {
			Toast.makeText(this, R.string.Die_Suche_war_leider_erfolglos, Toast.LENGTH_LONG).show();
		} else {
			// A search result adds to the previous one, so that one goes first.
			if (mObjectContainer.hasSearchResult()) {
				mObjectContainer.clearSearchResult();
			}
			mObjectContainer.setSearchResult(result);
			resetListPositions();
		}
	}

	private void clearSearchResult() {
		mObjectContainer.clearSearchResult();
		resetListPositions();
	}

	/** Lets the list tabs start at the top again when they are shown next. */
	private void resetListPositions() {
		// A tag whose fragment has not been created finds null, and the map fragment is not a
		// DetailListFragment; the instanceof check skips both.
		for (String tag : mActionBarManager.getFragmentsTags()) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment instanceof DetailListFragment) {
				fragment.getArguments().putBoolean(DetailListTabType.BUNDLE_KEY_RESET_LISTPOSITION, true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Other items go on to the tab fragments' own menus.
		return mActionBarManager.handleHomeAsUp(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The details screen asks for a reload when it changed the listed content, for example after
	 * deleting a condition.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the details screen ended without a result intent; that case causes no
		// reload.
		if (requestCode == AppProperties.SHOW_DETAILS_REQUEST && resultCode == RESULT_OK && data != null
				&& data.getBooleanExtra(AppProperties.FORCE_REFRESH_KEY, false)) {
			reloadElements();
		}
	}

	/** Loads the elements again with the same options, which may have changed meanwhile. */
	private void reloadElements() {
		// The running load is stopped before the container is emptied, so it cannot add to the
		// cleared list.
		mElementLoaderTask.cancel(false);
		if (mObjectContainer.hasSearchResult()) {
			mObjectContainer.clearSearchResult();
		}
		// Clearing goes through the container, so the joined fragments see the list emptied before
		// new elements arrive.
		mObjectContainer.clearElements();
		resetListPositions();
		// Built from the cancelled task, so it loads with that task's bundle.
		mElementLoaderTask = new ElementLoaderTask(mElementLoaderTask);
		mElementLoaderTask.loadElements();
	}

	@Override
	public void onApplyFilterRequest(ConditionFilterView.TimeFilterValue value) {
		// The filter is set on the current task's bundle before reloadElements builds the new task
		// from it, so the next load uses the filter.
		mElementLoaderTask.getLoadBundle().conditionFilterValue(value);
		reloadElements();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only latitude and longitude are kept. onCreate turns them back into a bare Location when
		// the process was restarted and the observed location is gone.
		if (LocationManagement.CURRENT_LOCATION != null) {
			double[] location = new double[] { LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() };
			outState.putDoubleArray("currentLocation", location);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Both tasks are cancelled so they stop calling back into this activity. The dialog is
		// dismissed so its window does not outlive the activity.
		if (mElementLoaderTask != null) {
			mElementLoaderTask.cancel(false);
			mElementLoaderTask = null;
		}
		if (mSaveContentsTask != null) {
			mSaveContentsTask.cancel(false);
			mSaveContentsTask = null;
		}
		dismissProgressDialog();
		super.onDestroy();
	}

	/*
	 * ElementLoaderActivityCallbacks
	 */
	@Override
	public void onTaskPreExecute(ElementLoaderTask task) {
		// The spinner shows at once; the dialog appears only after the delay.
		setSupportProgressBarIndeterminateVisibility(true);
		showProgressDialogDelayed();
	}

	@Override
	public void onTaskUpdated(ElementLoaderTask task, boolean finished, String headerText) {
		// The loader names the list (its category or the search) when the caller did not.
		if (mHeaderText == null && headerText != null) {
			getSupportActionBar().setTitle(headerText);
		}
		// The first elements replace the loading dialog; the action bar keeps spinning while more
		// arrive from the web.
		if (mObjectContainer.size() > 0) {
			dismissProgressDialog();
		}
		if (finished) {
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onTaskPostExecute(ElementLoaderTask task, int[] data) {
		// A non-null data holds the alert's title and message as string resource ids, at indexes 0
		// and 1.
		dismissProgressDialog();
		setSupportProgressBarIndeterminateVisibility(false);
		// No alert is built for an activity that is already finishing.
		if (data != null && !isFinishing()) {
			// Nothing to list closes the screen, unless another time filter may find something.
			new AlertDialog.Builder(this).setTitle(data[0]).setMessage(data[1]).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							if (mConditionFilterView == null) {
								finish();
							}
						}
					}).show();
		}
	}

	/** The loading dialog appears only when loading takes longer than 400 ms. */
	private void showProgressDialogDelayed() {
		// Cancels any earlier timer and dismisses its dialog, so at most one timer is pending.
		dismissProgressDialog();
		final ProgressTimer progressTimer = new ProgressTimer();
		// Kept in a final local so the callback checks its own timer, not one that a later call
		// put into mProgressTimer.
		mProgressTimer = progressTimer;
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Shares the lock with dismissProgressDialog, so no dialog shows once the
						// timer is cancelled.
						synchronized (progressTimer) {
							if (!progressTimer.isCancelled() && !isFinishing()) {
								mProgressDialog = ProgressDialog.show(DetailListTabActivity.this, "",
										getString(R.string._Wird_geladen_____), true, true,
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												dialog.dismiss();
												// Cancelling the loading dialog, for example with
												// back, closes the whole screen.
												finish();
											}
										});
							}
						}
					}
				});
			}
		}, 400);
	}

	private void dismissProgressDialog() {
		// Does nothing before the first timer exists. Cancelling under the timer's lock means the
		// pending callback has either already shown its dialog, which is dismissed here, or will
		// see the cancel and show none.
		if (mProgressTimer != null) {
			synchronized (mProgressTimer) {
				mProgressTimer.cancel();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}

	/*
	 * Members used by the list fragments
	 */
	public DetailListObjectContainer getObjectContainer() {
		return mObjectContainer;
	}

	public int getActivityMode() {
		return mActivityMode;
	}

	/** Saves the objects for offline use; their rows show it once saving has finished. */
	public void saveObjectsOffline(List<TourOrPoi> objects) {
		// Only one save runs at a time; a new request cancels the one before it.
		if (mSaveContentsTask != null) {
			mSaveContentsTask.cancel(false);
		}
		mSaveContentsTask = new SaveContentsTask(this);
		mSaveContentsTask.setListener(new ISaveOfflineListener() {
			@Override
			public void onSavingFinished() {
				// Notifies every joined fragment through the container, so all tabs redraw, not
				// only the one that asked.
				mObjectContainer.refreshListeners();
			}

			@Override
			public void onSavingFailed(int messageResId) {
			}

			@Override
			public void onSavingCanceled() {
			}
		});
		mSaveContentsTask.executeWrapped(objects.toArray(new TourOrPoi[objects.size()]));
	}

	/*
	 * MapFragmentContainerHolder
	 */
	@Override
	public void onFragmentFullscreenToggled(boolean isFullScreen) {
		if (isFullScreen) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
		// The filter is hidden together with the action bar, so a full-screen map gets the whole
		// window.
		if (mConditionFilterView != null) {
			mConditionFilterView.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onCompassToggled(boolean enabled) {
	}

	@Override
	public void onSelectedLayerChanged() {
	}
}
