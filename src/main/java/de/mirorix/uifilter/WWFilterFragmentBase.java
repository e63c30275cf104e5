/*
 * Holds the shared state and flow for the filter screens: tree type, category root, source ids and
 * the current category and region selections. newInstance picks the concrete subclass from the
 * menu layout type and packs everything into arguments, which onCreate reads back. what() and
 * where() open chooser activities. Their results return through onActivityResult into whatSelected
 * and whereSelected, which store the pair, call the subclass's updateUI and then notify the
 * listener. find() builds the result-list intent from the stored selection.
 */
package de.mirorix.uifilter;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.location.LocationLoader;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.DetailListPreselectedTab;
import de.mirorix.utils.Log;

public abstract class WWFilterFragmentBase extends SherlockFragment {

	private IWWFilterFragmentListener mListener;
	/**
	 * Special region id meaning the device's current position rather than a real region.
	 */
	public static final String KEY_USE_USER_LOCATION_AS_REGION = "useUserLocationAsRegion";
	/**
	 * Special region id meaning no region restriction.
	 */
	public static final String KEY_USE_ALL_REGIONS = "useAllRegions";
	protected TreeType mTreeType;
	protected String mCategoryRootId;
	protected String[] mSourceIds;
	protected String mSelectedCategoryIds = null;
	protected String mSelectedRegionId = null;
	protected String mSelectedCategoryName = null;
	protected String mSelectedRegionName = null;
	/**
	 * These request codes let onActivityResult tell the two chooser results apart.
	 */
	public static final int REQUEST_CODE_WHAT = 11;
	public static final int REQUEST_CODE_WHERE = 12;

	public static WWFilterFragmentBase newInstance(TreeType treeType, String categoryRootId, String[] sources,
			String recentSelectedCategoryIds, String recentSelectedCategoryName, String recentSelectedRegionId,
			String recentSelectedRegionName) {
		WWFilterFragmentBase fragment = null;
		MenuLayoutType menuLayoutType = MenuLayoutType.getMenuLayoutType();
		// ICONGRIDADAC gets the ADAC variant, and every other layout type gets the default one.
		switch (menuLayoutType) {
		case ICONGRIDADAC:
			fragment = new ADACWWFilterFragment();
			break;
		default:
			fragment = new DefaultWWFilterFragment();
			break;
		}
		Bundle extras = new Bundle();
		extras.putString("treeType", treeType.name());
		extras.putString("categoryRootId", categoryRootId);
		extras.putStringArray("source_ids", sources);
		extras.putString("selected_category_ids", recentSelectedCategoryIds);
		extras.putString("selected_category_name", recentSelectedCategoryName);
		extras.putString("selected_region_id", recentSelectedRegionId);
		extras.putString("selected_region_name", recentSelectedRegionName);
		fragment.setArguments(extras);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		if(extras!=null){
			String treeTypeStr = extras.getString("treeType");
			// A missing tree type falls back to TOUR, and an unknown name makes valueOf throw
			// IllegalArgumentException.
			mTreeType = treeTypeStr != null ? TreeType.valueOf(treeTypeStr) : TreeType.TOUR;
			mCategoryRootId = extras.getString("categoryRootId");
			mSourceIds = extras.getStringArray("source_ids");
			mSelectedCategoryIds = extras.getString("selected_category_ids");
			mSelectedCategoryName = extras.getString("selected_category_name");
			mSelectedRegionId = extras.getString("selected_region_id");
			mSelectedRegionName = extras.getString("selected_region_name");
		}
		Log.e(getClass(), "OnCreate");
	}

	public void setWWFilterFragmentListener(IWWFilterFragmentListener listener) {
		mListener = listener;
	}

	protected String getDefaultBtnWhatText() {
		return getString(mTreeType == TreeType.TOUR ? R.string.Aktivitaet_waehlen : R.string.Kategorie_waehlen);
	}

	protected int getTitleResId() {
		return mTreeType == TreeType.TOUR ? R.string.Touren_finden : R.string.Finden;
	}

	public void reset() {
		// Both calls go through the normal selection path, so the UI is redrawn and the listener
		// receives the cleared values.
		whatSelected(null, null);
		whereSelected(null, null, null);
	}

	public abstract void updateUI();

	public void what() {
		Intent intentWhat = new Intent(getActivity(), CategoryChooserActivity.class);
		intentWhat.putExtra("headerText", getDefaultBtnWhatText());
		intentWhat.putExtra("addAllOption", AppProperties.showAllObjectsOptionInLists());
		intentWhat.putExtra("treeType", mTreeType.name());
		intentWhat.putExtra("categoryRootId", mCategoryRootId);
		startActivityForResult(intentWhat, REQUEST_CODE_WHAT);
	}

	protected final void whatSelected(String categoryIds, String categoryName) {
		// Id and name are stored only as a pair, and if either is null both are cleared.
		if (categoryIds != null && categoryName != null) {
			mSelectedCategoryIds = categoryIds;
			mSelectedCategoryName = categoryName;
		} else {
			mSelectedCategoryIds = null;
			mSelectedCategoryName = null;
		}
		// updateUI runs before the listener is notified.
		updateUI();
		if (mListener != null) {
			mListener.onWhatSelected(mSelectedCategoryIds, mSelectedCategoryName);
		}
	}

	public void where() {
		Intent intentWhere = new Intent(getActivity(), RegionChooserActivity.class);
		intentWhere.putExtra("categoryIds", mSelectedCategoryIds);
		intentWhere.putExtra("headerText", getString(R.string.Region_waehlen));
		intentWhere.putExtra("source_ids", mSourceIds);
		intentWhere.putExtra("treeType", mTreeType.name());
		// The current category and region are sent along to the chooser.
		intentWhere.putExtra("selectedRegionId", mSelectedRegionId);
		startActivityForResult(intentWhere, REQUEST_CODE_WHERE);
	}

	protected final void whereSelected(String regionId, String regionName, String regionGeocoderResult) {
		if (regionId != null && regionName != null) {
			mSelectedRegionId = regionId;
			mSelectedRegionName = regionName;
		} else {
			mSelectedRegionId = null;
			mSelectedRegionName = null;
		}
		updateUI();
		if (mListener != null) {
			mListener.onWhereSelected(mSelectedRegionId, mSelectedRegionName, regionGeocoderResult);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored and leave the selection unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_WHAT) {
			whatSelected(data.getStringExtra("categoryIds"), data.getStringExtra("categoryName"));
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_WHERE) {
			whereSelected(data.getStringExtra("regionId"), data.getStringExtra("regionName"),
					data.getStringExtra("regionGeocoderResult"));
		}
	}

	public void find(String textQeury) {

		final Intent intent = new Intent(getActivity(), DetailListTabActivity.class);
		// 14: search by text query only, 10: search by category/region
		if (mSelectedCategoryIds == null && textQeury != null) {
			intent.putExtra("ACTIVITY_MODE", 14);
		} else {
			intent.putExtra("ACTIVITY_MODE", 10);
		}
		intent.putExtra("categoryIds", mSelectedCategoryIds);
		intent.putExtra("searchString", textQeury);
		intent.putExtra("treeType", mTreeType.name());
		intent.putExtra("headerText", mSelectedCategoryName);
		intent.putExtra("source_ids", mSourceIds);
		// The default tab is ranking, and location-based searches switch it to distance.
		intent.putExtra("startTabKey", DetailListPreselectedTab.RANKING.name());
		if (mSelectedRegionId != null) {
			if (mSelectedRegionId.equals(KEY_USE_USER_LOCATION_AS_REGION)) {
				// The location arrives asynchronously, so the final intent is completed and
				// started in the callback. It carries the Location under the same key as the
				// region id.
				LocationLoader loader = new LocationLoader(getActivity());
				loader.setListener(new LocationLoader.ILocationLoaderListener() {

					@Override
					public void onLocationLoaded(Location location) {
						intent.putExtra("startTabKey", DetailListPreselectedTab.DISTANCE.name());
						intent.putExtra(KEY_USE_USER_LOCATION_AS_REGION, location);
						startActivity(intent);
					}
				});
				loader.loadUserLocation();
			} else {
				// All regions sends no region list and opens on the distance tab, while a normal
				// region is sent as a one-element array.
				if (mSelectedRegionId.equals(KEY_USE_ALL_REGIONS)) {
					intent.putExtra("startTabKey", DetailListPreselectedTab.DISTANCE.name());
				} else {
					intent.putExtra("regions", new String[]{mSelectedRegionId});
				}
				startActivity(intent);
			}
		}
	}
}
