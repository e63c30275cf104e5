/*
 * Shows a list of extra tab types inside a child fragment and, when one is tapped, swaps the list
 * for that tab's fragment in the same container. newInstance stores the tab keys as a string array
 * argument, and onCreate turns each key into a DetailListTabType. onActivityCreated adds a plain
 * ListFragment under the tag "overflowListFragment" if none exists yet, and onResume fills that
 * list with an adapter over the tab types and wires up the tap handler. Every detail list callback
 * is ignored, and the fragment reports itself as the MORE tab.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.mirorix.adapters.OverflowTabListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Deprecated
public class OverflowFragment extends Fragment implements IDetailListFragment {

    /**
     * Tab types in the order of the argument keys; list positions index straight into it. It stays
     * null when the arguments lack the overflow key.
     */
    private List<DetailListTabType> mOverflowTabs;

    public static OverflowFragment newInstance(String[] overflowItems) {
        OverflowFragment f = new OverflowFragment();

        Bundle args = new Bundle();
        // onCreate reads the keys back under this same name, so the two strings must match.
        args.putStringArray("IDetailListFragment-overflow", overflowItems);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if ((args != null) && args.containsKey("IDetailListFragment-overflow")) {
            String[] overflowItems = args.getStringArray("IDetailListFragment-overflow");

            // Built again from the arguments on every creation instead of being restored from
            // saved state.
            mOverflowTabs = new ArrayList<DetailListTabType>();

            for (int i = 0; i < overflowItems.length; i++) {
                // One entry per key, in argument order, so position i in the list maps to
                // overflowItems[i].
                mOverflowTabs.add(DetailListTabType.fromAlpBuilderKey(overflowItems[i]));
            }
        }

        Log.e(getClass(), "OnCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.e(getClass(), "OnCreateView called");

        return inflater.inflate(R.layout.overflow_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fManager = getChildFragmentManager();

        // The child fragment manager keeps its fragments across recreation, so the tag is looked
        // up first to avoid placing a second list over a restored one.
        Fragment listFragment = fManager.findFragmentByTag("overflowListFragment");

        if (listFragment == null) {
            listFragment = new ListFragment();
            // replace clears whatever already sits in the root view container before the list goes
            // in.
            fManager.beginTransaction().replace(R.id.overflowfragment_rootview, listFragment,
                    "overflowListFragment").commit();
        }

        Log.e(getClass(), "OnActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once a tab is picked, its fragment carries the same tag, so the list is only set up while
        // the tagged child is still a list.
        Fragment taggedFragment = getChildFragmentManager().findFragmentByTag("overflowListFragment");
        ListFragment listFragment = taggedFragment instanceof ListFragment ? (ListFragment) taggedFragment : null;

        if (listFragment != null) {
            // A new adapter is built on each resume, so the list shows the current mOverflowTabs
            // whenever the fragment returns to the foreground.
            OverflowTabListAdapter adapter = new OverflowTabListAdapter(getActivity(), mOverflowTabs);

            listFragment.setListAdapter(adapter);
            adapter.notifyDataSetChanged();

            int bgColor = getResources().getColor(android.R.color.white);

            listFragment.getListView().setBackgroundColor(bgColor);
            listFragment.getListView().setCacheColorHint(bgColor);
            // Only taps are handled; any long-click listener on the list is cleared.
            listFragment.getListView().setOnItemLongClickListener(null);
            listFragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes mOverflowTabs directly because the adapter was built
                    // over that same list.
                    DetailListTabType tabType = mOverflowTabs.get(position);
                    Fragment fragment = tabType != null ? tabType.getFragment(null) : null;

                    // replace takes the list out of the container, so the chosen tab's fragment
                    // fills the whole overflow area.
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.overflowfragment_rootview, fragment, "overflowListFragment").commit();
                }
            });
        }

        Log.e(getClass(), "OnResume");
    }

    @Override
    public void onDestroy() {
        Log.e(getClass(), "OnDestroy");

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.e(getClass(), "OnDestroyView");

        super.onDestroyView();
    }

    /**
     * The overflow view has no detail list of its own, so this and every list change and search
     * callback below do nothing.
     */
    @Override
    public void onDetailListElementsCleared() {
        // ignore
    }

    @Override
    public void onDetailListElementAdded(Collection<? extends TourOrPoi> newElements, TourOrPoi added) {
        // ignore
    }

    @Override
    public void onDetailListElementsAdded(Collection<? extends TourOrPoi> newElements,
            Collection<? extends TourOrPoi> added) {
        // ignore
    }

    @Override
    public void onDetailListElementRemoved(Collection<? extends TourOrPoi> newElements, TourOrPoi removed) {
        // ignore
    }

    @Override
    public void onDetailListElementsRemoved(Collection<? extends TourOrPoi> newElements,
            Collection<? extends TourOrPoi> removed) {
        // ignore
    }

    @Override
    public void onDetailListSearchResult(Collection<? extends TourOrPoi> searchedElements) {
        // ignore
    }

    @Override
    public void onDetailListSearchResultCleared(Collection<? extends TourOrPoi> newElements) {
        // ignore
    }

    @Override
    public DetailListTabType getTabType() {
        return DetailListTabType.MORE;
    }
}
