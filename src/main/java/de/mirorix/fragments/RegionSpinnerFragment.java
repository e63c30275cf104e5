/*
 * Lets the user choose a region through three cascading spinners: countries, the provinces of the
 * chosen country, and the regions of the chosen province, all taken from the tree supplied by the
 * hosting RegionChooserActivity. onElementsLoaded fills the spinners and preselects the path
 * leading to the region id passed as an argument, or else entries that have content. After that,
 * onItemSelected refills the lower levels whenever a higher one changes. The three selected ids
 * record the current path and also stop the same selection from being handled twice. The select
 * button sends the choice from the deepest non-empty spinner back to the activity.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.CustomSpinnerAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;

public class RegionSpinnerFragment extends SherlockFragment implements IRegionChooserFragment, AdapterView.OnItemSelectedListener,
		View.OnClickListener {

	private Spinner mSpinnerCountries;
	private Spinner mSpinnerProvinces;
	private Spinner mSpinnerRegions;
	private CustomSpinnerAdapter mAdapterCountries;
	private CustomSpinnerAdapter mAdapterProvinces;
	private CustomSpinnerAdapter mAdapterRegions;
	private List<Region> mListCountries;
	private List<Region> mListProvinces;
	private List<Region> mListRegions;
	private Button mButtonSelectRegion;
	/**
	 * A selection event carrying the id already stored here returns early, which also absorbs the
	 * callbacks that setSelection triggers later.
	 */
	private String mSelectedCountryId;
	private String mSelectedProvinceId;
	/**
	 * Also set from the "selectedRegionId" argument; getSelectedRegion uses it to find the
	 * preselected path.
	 */
	private String mSelectedRegionId;
	/**
	 * Holds the hide-empty setting last applied; onResume compares it with the activity's flag to
	 * decide whether to reload.
	 */
	private boolean mHideEmptyRegions;
	private List<Region> mRegionTree;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		mHideEmptyRegions = false;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.region_spinner_fragment, container, false);

		mButtonSelectRegion = (Button) root.findViewById(R.id.selectRegionButton);
		mButtonSelectRegion.setOnClickListener(this);

		// Create the data source and its adapter
		mListCountries = new ArrayList<Region>();
		// The adapter is built on the same list instance that the load methods clear and refill,
		// so they only need to call notifyDataSetChanged.
		mAdapterCountries = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListCountries);
		mAdapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Find the spinner and set its adapter
		mSpinnerCountries = (Spinner) root.findViewById(R.id.spinnerCountries);
		mSpinnerCountries.setPrompt(MyApplication.getAppContext().getString(R.string.Land_waehlen));
		mSpinnerCountries.setAdapter(mAdapterCountries);
		mSpinnerCountries.setOnItemSelectedListener(this);

		// Create the data source and its adapter
		mListProvinces = new ArrayList<Region>();
		mAdapterProvinces = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListProvinces);
		mAdapterProvinces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Find the spinner and set its adapter
		mSpinnerProvinces = (Spinner) root.findViewById(R.id.spinnerProvinces);
		mSpinnerProvinces.setPrompt(MyApplication.getAppContext().getString(R.string.Bundesland_waehlen));
		mSpinnerProvinces.setAdapter(mAdapterProvinces);
		mSpinnerProvinces.setOnItemSelectedListener(this);

		// Create the data source and its adapter
		mListRegions = new ArrayList<Region>();
		mAdapterRegions = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListRegions);
		mAdapterRegions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Find the spinner and set its adapter
		mSpinnerRegions = (Spinner) root.findViewById(R.id.spinnerRegions);
		mSpinnerRegions.setPrompt(MyApplication.getAppContext().getString(R.string.Region_waehlen));
		mSpinnerRegions.setAdapter(mAdapterRegions);
		mSpinnerRegions.setOnItemSelectedListener(this);

		// Read here, before onResume calls onElementsLoaded, so the initial path can lead to this
		// region.
		if (getArguments() != null) {
			mSelectedRegionId = getArguments().getString("selectedRegionId");
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		RegionChooserActivity activity = (RegionChooserActivity) getActivity();
		// Reloads when nothing is loaded yet or the hide-empty flag has changed, but only once the
		// activity has a tree.
		if (((mListCountries.size() == 0) || (mHideEmptyRegions != activity.shouldHideEmptyRegions()))
				&& (activity.getRegionTree() != null)) {
			onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
		}
	}

	@Override
	public void onElementsLoaded(final List<Region> allRegions, final List<Region> regionTree, final boolean hideEmptyRegions) {
		// The flag is pushed to all three adapters before the lists are refilled, so the new data
		// is shown with the new setting.
		mHideEmptyRegions = hideEmptyRegions;
		mAdapterCountries.setHideEmptyRegions(mHideEmptyRegions);
		mAdapterProvinces.setHideEmptyRegions(mHideEmptyRegions);
		mAdapterRegions.setHideEmptyRegions(mHideEmptyRegions);

		mRegionTree = regionTree;
		loadCountries(mRegionTree);
		// mSelectedRegionId keeps its original value until the third level, so each level can look
		// for the entry leading to it; where none is found, the first entry with content is taken.
		Region country = getSelectedRegion(mListCountries);
		if (country != null) {
			mSelectedCountryId = country.getId();
			mSpinnerCountries.setSelection(mAdapterCountries.getPositionByRegionId(mSelectedCountryId));
			loadProvinces(country);
			Region province = getSelectedRegion(mListProvinces);
			if (province != null) {
				mSelectedProvinceId = province.getId();
				mSpinnerProvinces.setSelection(mAdapterProvinces.getPositionByRegionId(mSelectedProvinceId));
				loadRegions(province);
				Region selected = getSelectedRegion(mListRegions);
				// Null only when no region matches and none has content; then any later region
				// selection counts as a change.
				if (selected == null) {
					mSelectedRegionId = null;
				} else {
					mSelectedRegionId = selected.getId();
					mSpinnerRegions.setSelection(mAdapterRegions.getPositionByRegionId(mSelectedRegionId));
				}
			}
		}
	}

	@Override
	public void onRegionContentChecked() {
		// Only redraws the rows, so the current lists and selections are kept.
		mAdapterCountries.notifyDataSetChanged();
		mAdapterProvinces.notifyDataSetChanged();
		mAdapterRegions.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
		// Make sure that user has chosen an element
		if ((mRegionTree != null) && (pos >= 0)) {
			if (parent == mSpinnerCountries) {
				if (pos >= mSpinnerCountries.getCount()) {
					// Index out of bounds
					return;
				}
				Region country = (Region) mSpinnerCountries.getItemAtPosition(pos);
				// Reselecting the current country, or the delayed callback from setSelection,
				// changes nothing.
				if (country.getId().equals(mSelectedCountryId)) {
					return;
				}
				mSelectedCountryId = country.getId();
				// Clearing the lower ids ensures the cascading calls below are not cut short by a
				// matching id.
				mSelectedProvinceId = null;
				mSelectedRegionId = null;

				loadProvinces(country);
				if (mListProvinces.size() > 0) {
					mSpinnerProvinces.setSelection(mAdapterProvinces.getFirstUsefulPosition());
					// Calling the handler directly refills provinces and regions right away
					// instead of waiting for the spinner's own callback, which is then ignored as
					// a repeat.
					this.onItemSelected(mSpinnerProvinces, mSpinnerProvinces.getSelectedView(), mSpinnerProvinces.getSelectedItemPosition(),
							mSpinnerProvinces.getSelectedItemId());
				} else {
					// A country without provinces also empties the region spinner, so regions of
					// the previous country are not left showing.
					mListRegions.clear();
					mAdapterRegions.notifyDataSetChanged();
				}
			}
			if (parent == mSpinnerProvinces) {
				if (pos >= mSpinnerProvinces.getCount()) {
					// Index out of bounds
					return;
				}
				Region province = (Region) mSpinnerProvinces.getItemAtPosition(pos);
				if (province.getId().equals(mSelectedProvinceId)) {
					return;
				}
				mSelectedProvinceId = province.getId();
				// Cleared so the region selection made below is treated as new.
				mSelectedRegionId = null;

				loadRegions(province);
				if (mListProvinces.size() > 0) {
					mSpinnerRegions.setSelection(mAdapterRegions.getFirstUsefulPosition());
					this.onItemSelected(mSpinnerRegions, mSpinnerRegions.getSelectedView(), mSpinnerRegions.getSelectedItemPosition(),
							mSpinnerRegions.getSelectedItemId());
				}
			}
			if (parent == mSpinnerRegions) {
				if (pos >= mSpinnerRegions.getCount()) {
					// Index out of bounds
					return;
				}
				Region region = (Region) mSpinnerRegions.getItemAtPosition(pos);
				if (region.getId().equals(mSelectedRegionId)) {
					return;
				}
				mSelectedRegionId = region.getId();
			}
			// Enablement depends only on whether the adapter marks the selected country row as
			// disabled, whichever spinner fired.
			mButtonSelectRegion.setEnabled(!mAdapterCountries.isItemDisabled(mSpinnerCountries.getSelectedItemPosition()));
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		// not needed here
	}

	/**
	 * Null entries are skipped; regionTree itself must not be null.
	 */
	private void loadCountries(final List<Region> regionTree) {
		mListCountries.clear();
		Region elem;
		for (int i = 0; i < regionTree.size(); i++) {
			elem = regionTree.get(i);
			if (elem != null) {
				mListCountries.add(elem);
			}
		}
		mAdapterCountries.notifyDataSetChanged();
	}

	/**
	 * Copies the country's non-null child regions into the list backing the province spinner.
	 */
	private void loadProvinces(final Region country) {
		mListProvinces.clear();
		ArrayList<Region> provinces = country.getRegion();
		Region elem;
		for (int i = 0; i < provinces.size(); i++) {
			elem = provinces.get(i);
			if (elem != null) {
				mListProvinces.add(elem);
			}
		}
		mAdapterProvinces.notifyDataSetChanged();
	}

	/**
	 * Copies the province's non-null child regions into the list backing the region spinner.
	 */
	private void loadRegions(final Region province) {
		mListRegions.clear();
		ArrayList<Region> regions = province.getRegion();
		Region elem;
		for (int i = 0; i < regions.size(); i++) {
			elem = regions.get(i);
			if (elem != null) {
				mListRegions.add(elem);
			}
		}
		mAdapterRegions.notifyDataSetChanged();
	}

	/**
	 * Find the currently selected (filter) region in the given list
	 * 
	 * @param regions
	 * @return Region
	 */
	private Region getSelectedRegion(final List<Region> regions) {
		// E.g. with selected id R inside province P of country C, the country list yields C, then
		// P's list yields P, then the region list yields R itself.
		Region region;
		if (mSelectedRegionId != null) {
			for (int i = 0; i < regions.size(); i++) {
				region = regions.get(i).getParentRegion(mSelectedRegionId);
				if (region != null) {
					return region;
				}
			}
		}

		// If no current region is found, try to select the first country that has content
		for (Region r : regions) {
			if (r.hasContent()) {
				return r;
			}
		}
		return null;
	}

	@Override
	public void onClick(final View v) {
		if (v == mButtonSelectRegion) {
			Intent data = new Intent();

			// The deepest spinner with entries decides; e.g. a province without regions sends the
			// province's id and name.
			if (mSpinnerRegions.getCount() > 0) {
				// Region needs to set
				Region selectedRegion = (Region) mSpinnerRegions.getSelectedItem();
				data.putExtra("regionId", selectedRegion.getId());
				data.putExtra("regionName", selectedRegion.getName());
			} else if (mSpinnerProvinces.getCount() > 0) {
				// Province needs to set
				Region selectedProvince = (Region) mSpinnerProvinces.getSelectedItem();
				data.putExtra("regionId", selectedProvince.getId());
				data.putExtra("regionName", selectedProvince.getName());
			} else if (mSpinnerCountries.getCount() > 0) {
				// Country needs to set
				Region selectedCountry = (Region) mSpinnerCountries.getSelectedItem();
				data.putExtra("regionId", selectedCountry.getId());
				data.putExtra("regionName", selectedCountry.getName());
			}

			RegionChooserActivity activity = (RegionChooserActivity) getActivity();
			activity.setSelection(data);
		}
	}
}
