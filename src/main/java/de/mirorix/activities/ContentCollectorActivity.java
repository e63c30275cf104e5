package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ElementLoaderTask;
import de.mirorix.bundles.SetDefinition;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tools.CollectorEmailCreator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Content collector: the user visits the listed tours or POIs, and each one is collected when the
 * own position comes within COLLECT_RADIUS of it. The list shows them in the sections collected,
 * nearby and remaining. Once enough are collected, the user can take part: the participation form
 * (a web page) asks for the user's data, which is then sent by mail with the collected objects.
 * <p>
 * Intent extras: "objectSetDefinition" (SetDefinition of the objects to collect), "objectsCount"
 * (how many of them have to be collected).
 */
public class ContentCollectorActivity extends CollectorActivityBase implements
		ElementLoaderTask.ElementLoaderActivityCallbacks, LocationManagement.OnNewLocationListener {

	/** Distance in metres within which an object counts as visited. */
	private static final float COLLECT_RADIUS = 100;

	/** The ids of all objects collected so far, in the preferences shared with other settings. */
	private static final String PREFERENCES_NAME = "ApplicationPreferences";
	private static final String COLLECTED_IDS_KEY = "collectedContentIds";

	private SetDefinition mSetDefinition;
	private int mObjectsCount;
	/** Ready before super.onCreate, which attaches a restored list fragment. */
	private final LoadingObjectContainer mObjectContainer = new LoadingObjectContainer();
	private Set<String> mCollectedIds;
	private final Handler mHandler = new Handler();
	/** Set when the loader is done; until then its thread still fills the container. */
	private boolean mLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);

		mSetDefinition = getIntent().getParcelableExtra(SetDefinition.BUNDLE_KEY);
		mObjectsCount = getIntent().getIntExtra("objectsCount", 0);
		setActionBarTitle(mSetDefinition.getTitle());

		mCollectedIds = new HashSet<String>(getCollectorPreferences().getStringSet(COLLECTED_IDS_KEY, new HashSet<String>()));

		if (savedInstanceState == null) {
			DetailListFragment listFragment = DetailListFragment.newInstance(IDetailListFragment.DetailListTabType.DISTANCE);
			listFragment.getArguments().putBoolean(DetailListFragment.KEY_DISPLAY_COLLECTOR_SECTIONS, true);
			setAsFirstFragment(listFragment);
		}

		ElementLoaderTask.LoadBundle loadBundle = new ElementLoaderTask.LoadBundle()
				.mode(ElementLoaderTask.Mode.CATEGORY)
				.treeType(mSetDefinition.getTreeType())
				.categoryIds(TextUtils.join(",", mSetDefinition.getCategoryIds()));
		if (mSetDefinition.hasObjectList()) {
			List<String> objectIds = mSetDefinition.getObjectList();
			loadBundle.objectIds(objectIds.toArray(new String[objectIds.size()]));
		}
		new ElementLoaderTask(this, this, mObjectContainer, loadBundle).loadElements();

		updateProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationManagement.instance().setOnNewLocationListener(this);
		LocationManagement.instance().enableAccurateTracking(this);
	}

	@Override
	protected void onPause() {
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onPause();
	}

	/**
	 * The list gets the objects loaded so far and from then on every change of the container.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof IDetailListFragment) {
			final IDetailListFragment listFragment = (IDetailListFragment) fragment;
			// posted, because the fragment is attached before it is created
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mObjectContainer.join(listFragment);
				}
			});
		}
	}

	@Override
	protected String getCollectorTitle() {
		return mSetDefinition.getTitle();
	}

	@Override
	protected boolean isGoalReached() {
		return getCollectedCount() >= mObjectsCount;
	}

	@Override
	protected Intent createMailIntent(Intent userData) {
		return CollectorEmailCreator.createContentCollectorMailIntent(userData, mCollectedIds,
				new ArrayList<TourOrPoi>(mObjectContainer.getElements()));
	}

	// ================================================================================
	// ElementLoaderActivityCallbacks
	// ================================================================================

	@Override
	public void onTaskPreExecute(ElementLoaderTask task) {
	}

	@Override
	public void onTaskUpdated(ElementLoaderTask task, boolean finished, String headerText) {
		// the list gets the new objects through the container
	}

	@Override
	public void onTaskPostExecute(ElementLoaderTask task, int[] data) {
		if (data != null && !isFinishing()) {
			// nothing to collect: the message closes the screen
			new AlertDialog.Builder(this).setTitle(data[0]).setMessage(data[1]).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					}).show();
		} else {
			mLoaded = true;
			onObjectsChanged();
		}
	}

	// ================================================================================
	// OnNewLocationListener
	// ================================================================================

	@Override
	public void onNewGPSLocation(Location location) {
		if (mLoaded) {
			collectNearbyObjects();
			onObjectsChanged();
		}
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		// Network positions are too coarse to collect with; they only move objects between the
		// nearby and remaining sections, which GPS fixes (reported here as well) also do.
	}

	// ================================================================================
	// Private methods
	// ================================================================================

	/**
	 * Collects every object within COLLECT_RADIUS of the current position and stores its id.
	 */
	private void collectNearbyObjects() {
		boolean collectedNew = false;
		for (TourOrPoi object : mObjectContainer.getElements()) {
			if (!mCollectedIds.contains(object.getId())
					&& LocationUtils.getDistanceFromCurrentLocation(object) <= COLLECT_RADIUS) {
				mCollectedIds.add(object.getId());
				collectedNew = true;
			}
		}
		if (collectedNew) {
			getCollectorPreferences().edit().putStringSet(COLLECTED_IDS_KEY, new HashSet<String>(mCollectedIds)).commit();
		}
	}

	/**
	 * Marks the collected objects, lets the list sort them into its sections again and shows the
	 * progress.
	 */
	private void onObjectsChanged() {
		for (TourOrPoi object : mObjectContainer.getElements()) {
			object.setCollected(mCollectedIds.contains(object.getId()));
		}
		mObjectContainer.refreshListeners();
		updateProgress();
	}

	private void updateProgress() {
		getSupportActionBar().setSubtitle(getString(R.string.Bisher_gesammelt) + ": " + getCollectedCount()
				+ getString(R.string._von_) + mObjectsCount);
		supportInvalidateOptionsMenu();
	}

	/** The number of listed objects that have been collected. */
	private int getCollectedCount() {
		int count = 0;
		for (TourOrPoi object : mObjectContainer.getElements()) {
			if (mCollectedIds.contains(object.getId())) {
				count++;
			}
		}
		return count;
	}

	private SharedPreferences getCollectorPreferences() {
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
