/*
 * Lists regions for RegionChooserActivity and reports the user's pick back to it through
 * setSelection, as an Intent with "regionId" and "regionName" extras. Two fixed buttons send
 * marker ids instead of a real region: one for the current position and one for all regions. The
 * all-regions button is shown only while the activity reports a selected category. The region data
 * comes from the activity, either pushed through onElementsLoaded or pulled in onResume when the
 * list is empty or the hide-empty setting has changed.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.RegionListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.Region;
import de.mirorix.utils.Log;
import de.mirorix.views.ListButton;

import java.util.List;

public class RegionListFragment extends SherlockListFragment implements IRegionChooserFragment {

    private RegionListAdapter mAdapter;
    /**
     * The filter setting the adapter was last filled with; onResume compares it with the
     * activity's setting to detect a change.
     */
    private boolean mHideEmptyRegions;
    private ListButton mAllRegionsButton;

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        mAdapter = new RegionListAdapter(getActivity());
        mHideEmptyRegions = false;

        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.region_list_fragment, container, false);

        ListButton usePositionButton = (ListButton) rootView.findViewById(R.id.region_list_fragment_use_position);
        usePositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // A marker id takes the place of a real region id, and the name comes from a
                // string resource.
                data.putExtra("regionId", "useUserLocationAsRegion");
                data.putExtra("regionName", getActivity().getString(R.string.Aktuelle_Position));

                // The host must be a RegionChooserActivity, because every selection path casts to
                // it.
                RegionChooserActivity activity = (RegionChooserActivity) getActivity();
                activity.setSelection(data);

            }
        });

        mAllRegionsButton = (ListButton) rootView.findViewById(R.id.region_list_fragment_all_regions);
        mAllRegionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // A second marker id, used for the all-regions choice.
                data.putExtra("regionId", "useAllRegions");
                data.putExtra("regionName", getActivity().getString(R.string.Alle_Regionen));

                RegionChooserActivity activity = (RegionChooserActivity) getActivity();
                activity.setSelection(data);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setFastScrollEnabled(true);
        setListAdapter(mAdapter);

        Log.e(getClass(), "onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(getClass(), "onResume");

        RegionChooserActivity activity = (RegionChooserActivity) getActivity();

        // GONE rather than INVISIBLE, so the button takes no space when no category is selected.
        mAllRegionsButton.setVisibility(activity.isCategorySelected() ? View.VISIBLE : View.GONE);

        // Take over the activity's regions if the list is still empty or the filter setting changed
        if (mAdapter.getCount() == 0 || mHideEmptyRegions != activity.shouldHideEmptyRegions()) {
            // A missing or empty list from the activity leaves the adapter as it is. With 12
            // loaded regions and a flag that changed from false to true, the adapter is refilled
            // with the filter on.
            if (activity.getAllRegions() != null && activity.getAllRegions().size() > 0) {
                 onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
            }
        }
    }

    @Override
    public void onElementsLoaded(List<Region> allRegions, List<Region> regionTree, boolean hideEmptyRegions) {
        // The flag is stored first so that onResume skips the reload until the activity's setting
        // differs again.
        mHideEmptyRegions = hideEmptyRegions;
        mAdapter.setHideEmptyRegions(mHideEmptyRegions);
        mAdapter.setElements(allRegions);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        Intent data = new Intent();
        // The adapter item at the tapped position supplies both the id and the name.
        Region selectedRegion = (Region) mAdapter.getItem(position);
        data.putExtra("regionId", selectedRegion.getId());
        data.putExtra("regionName", selectedRegion.getName());

        RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        activity.setSelection(data);
    }

    @Override
    public void onRegionContentChecked() {
        // Only redraws the list; the element list itself is unchanged.
        mAdapter.notifyDataSetChanged();
    }
}
