/*
 * Lets the user pick a region in one of two ways: from a list of recently searched regions read
 * from shared preferences, or by geocoding a typed place name and matching the addresses against
 * the bounding boxes of a three-level region tree. Pressing the keyboard search action runs a
 * background geocoder task that fills mSearchResults. On success the header shows the searched
 * text, the edit box is swapped for a new-search button, and onElementsLoaded lists the results
 * instead of the history. Tapping a row sends the region's id and name to the hosting
 * RegionChooserActivity, which also supplies the region data and the hide-empty flag, so the
 * fragment only works inside that activity.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.RegionListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.comparators.RegionLevelComparator;
import de.mirorix.maps.GeocoderTask;
import de.mirorix.objects.GeocoderRegion;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegionSearchFragment extends SherlockFragment implements IRegionChooserFragment, AdapterView.OnItemClickListener {

	private ListView mListViewSearched;
	private TextView mTextViewHeader;
	private EditText mEditTextSearch;
	private Button mButtonNewSearch;
	private RegionListAdapter mAdapter;
	/**
	 * Holds the hide-empty setting last applied to the adapter; onResume compares it with the
	 * activity's current setting to decide whether to reload.
	 */
	private boolean mHideEmptyRegions;
	/**
	 * Filled by the geocoder task and read by onElementsLoaded; while it is non-empty it is shown
	 * instead of the search history.
	 */
	private List<Region> mSearchResults;
	/**
	 * Country-level list of the tree (countries, their provinces, their regions) used for
	 * bounding-box matching; while it is null a search finds nothing.
	 */
	private List<Region> mRegionTree;
	/**
	 * Assigned only after a successful search, so the header shows the text that produced the
	 * results rather than whatever is currently typed.
	 */
	private String mSearchedString;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		mAdapter = new RegionListAdapter(getActivity());
		mHideEmptyRegions = false;
		mSearchResults = new ArrayList<Region>();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.region_search_fragment, container, false);

		mEditTextSearch = (EditText) root.findViewById(R.id.region_search_fragment_edittext);
		mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				boolean handled = false;

				// Only the search action is consumed; other editor actions return false so their
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String searchString = v.getText().toString();
					RegionGeocoderTask regionGeocoderTask = new RegionGeocoderTask(getActivity());
					// The geocoding runs in the background; doInBackgroundWrapped fills
					// mSearchResults and onPostExecuteWrapped updates the UI afterwards.
					regionGeocoderTask.executeWrapped(1, searchString);
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}

				return handled;
			}
		});
		mTextViewHeader = (TextView) root.findViewById(R.id.region_search_fragment_textview);
		mButtonNewSearch = (Button) root.findViewById(R.id.region_search_fragment_button);
		mButtonNewSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Clearing the results first makes onElementsLoaded fall back to the history list
				// instead of the previous search results.
				mSearchResults.clear();

				RegionChooserActivity activity = (RegionChooserActivity) getActivity();
				// If the activity has no regions yet, the results are still cleared but the
				// header, button and edit box stay in result mode.
				if ((activity.getAllRegions() != null) && (activity.getAllRegions().size() > 0)) {
					onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());

					mTextViewHeader.setText(R.string.Zuletzt_gesucht);
					mButtonNewSearch.setVisibility(View.GONE);
					mEditTextSearch.setVisibility(View.VISIBLE);
					mEditTextSearch.setText("");
				}
			}
		});

		mListViewSearched = (ListView) root.findViewById(R.id.region_search_fragment_listview);
		mListViewSearched.setAdapter(mAdapter);
		mListViewSearched.setOnItemClickListener(this);
		return root;
	}

	@Override
	public void onActivityCreated(final Bundle instanceState) {
		super.onActivityCreated(instanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		RegionChooserActivity activity = (RegionChooserActivity) getActivity();
		// Reloads when nothing has been shown yet or the activity's hide-empty flag has changed
		// since the last load, but only once the activity has regions.
		if (((mAdapter.getCount() == 0) || (mHideEmptyRegions != activity.shouldHideEmptyRegions()))
				&& (activity.getAllRegions() != null) && (activity.getAllRegions().size() > 0)) {
			onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
		}

		// If results were loaded before onResume() is called (eg. after a configuration change) we need to update the UI
		if (mSearchResults.size() > 0) {
			updateUIOnSearchSuccess();
		}
	}

	/**
	 * The button takes the edit box's height plus its top and bottom margins so the row keeps its
	 * size when they swap; e.g. 48 px high with 8 px margins gives a 64 px button.
	 */
	private void updateUIOnSearchSuccess() {
		// TextView
		mTextViewHeader.setText(getString(R.string.Suchergebnisse) + " " + getString(R.string.fuer) + " „" + mSearchedString + "”");
		// Button
		int buttonHeight = mEditTextSearch.getHeight();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mEditTextSearch.getLayoutParams();
		buttonHeight += lp.bottomMargin + lp.topMargin;
		mButtonNewSearch.setHeight(buttonHeight);
		mEditTextSearch.setVisibility(View.GONE);
		mButtonNewSearch.setVisibility(View.VISIBLE);
	}

	@Override
	public void onElementsLoaded(final List<Region> allRegions, final List<Region> regionTree, final boolean hideEmptyRegions) {
		mRegionTree = regionTree;
		mHideEmptyRegions = hideEmptyRegions;
		mAdapter.setHideEmptyRegions(mHideEmptyRegions);
		if (mSearchResults.size() > 0) {
			mAdapter.setElements(mSearchResults);
		} else {
			List<Region> regions = new ArrayList<Region>();
			// take treeType from the activity's intent
			String treeTypeString = getActivity().getIntent().getStringExtra("treeType");
			TreeType treeType = null;
			if (treeTypeString != null) {
				treeType = TreeType.valueOf(treeTypeString);
			}
			if (treeType != null) {
				String preferencesKey = "preferences_ww_filter_" + treeType.name();
				// History is kept per tree type as "&"-separated entries of the form
				// id_searchString; e.g. "12_Innsbruck&34" yields region 12 with "Innsbruck" and
				// region 34 with a null search string. With nothing stored, the split gives one
				// empty entry, which the length check skips.
				String[] lastSearchedItems = getActivity().getSharedPreferences(preferencesKey, 0).getString("last_searched", "").split("&");
				String[] item;
				String searchString;
				Log.e(getClass(), "lastSearchItems: " + Arrays.toString(lastSearchedItems));
				for (int i = 0; i < lastSearchedItems.length; i++) {
					item = lastSearchedItems[i].split("_");
					if ((item.length > 0) && (item[0].length() > 0)) {
						// Only the text between the first and second underscore is kept as the
						// search string.
						searchString = item.length > 1 ? item[1] : null;
						// The first region with a matching id is used; ids with no match are
						// dropped, and the stored order is kept.
						for (Region r : allRegions) {
							if (r.getId().equals(item[0])) {
								regions.add(new GeocoderRegion(r, searchString));
								break;
							}
						}
					}
				}
			}
			mAdapter.setElements(regions);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRegionContentChecked() {
		// not needed here
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The activity receives "regionId", "regionName" and, when present, "regionGeocoderResult"
		// through setSelection.
		Intent data = new Intent();
		Region selectedRegion = (Region) mAdapter.getItem(position);
		data.putExtra("regionId", selectedRegion.getId());
		data.putExtra("regionName", selectedRegion.getName());
		if (selectedRegion instanceof GeocoderRegion) {
			if (((GeocoderRegion) selectedRegion).getGeocoderResult() != null) {
				data.putExtra("regionGeocoderResult", ((GeocoderRegion) selectedRegion).getGeocoderResult());
			}
		}

		RegionChooserActivity activity = (RegionChooserActivity) getActivity();
		activity.setSelection(data);
	}

	/* ============================================ *
	 * ====== Inner class RegionGeocoderTask ====== *
	 * ============================================ */

	private class RegionGeocoderTask extends GeocoderTask {

		public RegionGeocoderTask(final Activity activity) {
			super(activity, activity.getString(R.string._Wird_gesucht____));
		}

		@Override
		protected void doInBackgroundWrapped() {
			// Clearing first means a search that matches nothing leaves the list empty, so
			// onPostExecuteWrapped shows the no-result dialog.
			mSearchResults.clear();

			// The set keeps one entry per equal GeocoderRegion; because it has no order, the sort
			// below restores a stable order.
			Set<GeocoderRegion> results = new HashSet<GeocoderRegion>();

			// With no geocoder addresses or no loaded tree, nothing is added.
			if ((geocodingResult != null) && (mRegionTree != null)) {
				for (Address address : geocodingResult) {
					// A multi-line address becomes one line, e.g. "Street 1\nTown" becomes "Street
					// 1, Town".
					String addressString = GeocoderTask.addressToString(address).replace("\n", ", ");
					double latitude = address.getLatitude();
					double longitude = address.getLongitude();

					// The search descends only into a level whose box contains the point, so one
					// address can add a country, a province and a region, each tagged with that
					// address.
					for (Region country : mRegionTree) {
						if (country.isInBbox(latitude, longitude)) {
							results.add(new GeocoderRegion(country, addressString));

							for (Region province : country.getRegion()) {
								if (province.isInBbox(latitude, longitude)) {
									results.add(new GeocoderRegion(province, addressString));

									for (Region region : province.getRegion()) {
										if (region.isInBbox(latitude, longitude)) {
											results.add(new GeocoderRegion(region, addressString));
										}
									}
								}
							}
						}
					}
				}

				// Add all items of the Set to the List
				mSearchResults.addAll(results);

				// Now, sort the list by level of region
				Collections.sort(mSearchResults, new RegionLevelComparator());
			}
		}

		/**
		 * The addresses argument is not consulted; success is decided by whether mSearchResults
		 * has entries.
		 */
		@Override
		protected void onPostExecuteWrapped(final List<Address> addresses) {
			if (mSearchResults.size() > 0) {
				// mSearchedString has to be set before updating the UI because the header shows it
				mSearchedString = inputString;

				// Replace the EditText with the TextView and Button
				updateUIOnSearchSuccess();
				// Load the list with our results
				onElementsLoaded(null, mRegionTree, mHideEmptyRegions);
			} else {
				// The edit box stays visible, so after dismissing the dialog the user can edit the
				// text and search again.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.Kein_Ergebnis)).setMessage(getString(R.string.Die_Suche_war_leider_erfolglos))
						.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
