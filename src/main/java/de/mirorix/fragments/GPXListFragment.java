/*
 * Shows either the images or the waypoints of the current track in a list, chosen once from the
 * "IDetailsFragment-tabtype" argument. Items come from the host TrackingTabActivity's current
 * track data through onResume and onNewTrackData, which refill mGPXItems in place and notify the
 * adapter. The edit menu item shows row checkboxes and starts an action mode whose discard action
 * removes checked items from both this list and the activity's master list. Ending the action mode
 * hides the checkboxes again, and tapping an image row opens the gallery pager.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.GalleryPager;
import de.mirorix.adapters.GPXWaypointListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.tracking.TrackingTabActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GPXListFragment extends SherlockListFragment implements ITrackingFragment, ActionMode.Callback {
    private ArrayList<GPXWaypoint> mGPXItems;
    private IDetailsFragment.DetailsTabType mListType;
    private GPXWaypointListAdapter mAdapter;
    private boolean mCheckBoxModeEnabled;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The arguments must carry the name of a DetailsTabType constant; a missing bundle or an
        // unknown name makes this line throw.
        mListType = IDetailsFragment.DetailsTabType.valueOf(getArguments().getString("IDetailsFragment-tabtype"));
        // mGPXItems is never reassigned after this point; onNewTrackData and the discard action
        // change it in place and then call notifyDataSetChanged.
        mGPXItems = new ArrayList<GPXWaypoint>();
        // The host activity must be a TrackingTabActivity, or this cast throws; onResume and the
        // discard action rely on the same cast.
        mAdapter = new GPXWaypointListAdapter((TrackingTabActivity) getActivity(), mGPXItems);

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // The flag and the adapter are reset together so that toggleCheckBoxMode's next call
        // starts from the hidden state.
        mCheckBoxModeEnabled = false;
        mAdapter.setCheckBoxModeEnabled(false);

        int bgColor = getResources().getColor(android.R.color.white);
        getListView().setBackgroundColor(bgColor);
        // Setting the cache color hint to the background color keeps rows from flashing a
        // different color while scrolling.
        getListView().setCacheColorHint(bgColor);

        getListView().setAdapter(mAdapter);

        setListShown(true);

        // Only these two tab types get an empty-list text; any other type keeps the default.
        switch (mListType) {
            case IMAGES:
                setEmptyText(getString(R.string.Noch_keine_Bilder_vorhanden));
                break;
            case WAYPOINTS:
                setEmptyText(getString(R.string.Noch_keine_Wegpunkte_vorhanden));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        TrackingTabActivity activity = ((TrackingTabActivity) getActivity());
        // If the activity has no track data yet, the list keeps its current contents until
        // onNewTrackData is called.
        if (activity.getCurrentObjectData() != null) {
            onNewTrackData(activity.getCurrentObjectData());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.detaillistfragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.detaillistfragment_menu_edit);
        // Editing is offered only when there is at least one item to select.
        if (menuItem != null)
            menuItem.setVisible(mGPXItems != null && mGPXItems.size() > 0);

        menuItem = menu.findItem(R.id.detaillistfragment_menu_country);
        if (menuItem != null)
            menuItem.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.detaillistfragment_menu_edit:
                // Checkboxes are shown before the action mode starts; onDestroyActionMode hides
                // them again when the mode ends.
                toggleCheckBoxMode();
                getSherlockActivity().startActionMode(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    /**
     * Shows or hides the checkboxes in which you can select items.
     */
    private void toggleCheckBoxMode() {
        if (!mCheckBoxModeEnabled) {
            // Only visible rows have child views, so the loop is bounded by both the child count
            // and the item count.
            for (int i = 0; i < getListView().getChildCount() && i < mGPXItems.size(); i++) {
                ViewGroup customListItem = (ViewGroup) getListView().getChildAt(i);
                // Assumes each row's first child is a layout whose first child is the CheckBox.
                ViewGroup checkBoxLayout = (ViewGroup) customListItem.getChildAt(0);
                checkBoxLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
                        getActivity(), R.anim.layout_animation_row_right_slide));
                CheckBox checkBox = (CheckBox) checkBoxLayout.getChildAt(0);
                // The tag is the adapter position of the row, so it matches the data item.
                checkBox.setTag(getListView().getFirstVisiblePosition() + i);
                // Example: with first visible position 10, the third visible row (i = 2) gets tag
                // 12, and the adapter receives its check changes as the listener.
                checkBox.setOnCheckedChangeListener(mAdapter);
                checkBoxLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.setCheckBoxModeEnabled(true);
        } else {
            for (int i = 0; i < getListView().getChildCount() && i < mGPXItems.size(); i++) {
                LinearLayout customListItem = (LinearLayout) getListView().getChildAt(i);
                // ^ may be null
                if (customListItem != null) {
                    LinearLayout layoutTmp = (LinearLayout) customListItem.getChildAt(0);
                    layoutTmp.setVisibility(View.GONE);
                    CheckBox checkBox = (CheckBox) layoutTmp.getChildAt(0);
                    checkBox.setChecked(false);
                }
            }
            mAdapter.setCheckBoxModeEnabled(false);
        }

        // The flag flips only after the branch runs, so each branch sees the state from before the
        // toggle.
        mCheckBoxModeEnabled = !mCheckBoxModeEnabled;
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        // If an image has been tapped, fire intent to open image gallery pager
        GPXWaypoint item = mGPXItems.get(position);
        // Only GPXImage rows react to a tap; plain waypoints are ignored.
        if (item instanceof GPXImage) {
            Intent intent = new Intent(getActivity(), GalleryPager.class);
            intent.putExtra("extra_items", mAdapter.getImageIds());
            intent.putExtra("extra_descs", mAdapter.getImageDescriptions());
            // The list position goes along as the starting index next to the adapter's image id
            // and description arrays.
            intent.putExtra("extra_index", position);
            startActivity(intent);
        }
    }

    @Override
    public void onNewTrackData(GPXTrack newTrackData) {
        switch (mListType) {
            case IMAGES:
                // The list is replaced only when the count changes, so a new list of the same size
                // is not loaded; a null list leaves the current items.
                if (newTrackData.getGpxImages() != null && newTrackData.getGpxImages().size() != mGPXItems.size()) {
                    mGPXItems.clear();
                    mGPXItems.addAll(newTrackData.getGpxImages());
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case WAYPOINTS:
                if (newTrackData.getGpxWaypoints() != null && newTrackData.getGpxWaypoints().size() != mGPXItems.size()) {
                    mGPXItems.clear();
                    mGPXItems.addAll(newTrackData.getGpxWaypoints());
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.trackingtabactivity_actionmode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the action mode menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.trackingtabactivity_actionmode_discard:
                // Remember selected items
                List<GPXWaypoint> toDelete = new ArrayList<GPXWaypoint>();

                // Delete selected items from waypoint list
                Iterator<GPXWaypoint> iterator = mGPXItems.iterator();
                // Removing through the iterator deletes items while looping without a
                // ConcurrentModificationException.
                while (iterator.hasNext()) {
                    GPXWaypoint waypoint = iterator.next();
                    if (waypoint.isCheckedInListView()) {
                        toDelete.add(waypoint);
                        iterator.remove();
                    }
                }

                mAdapter.notifyDataSetChanged();

                // Remove selected items from master list stored in current gpx data
                switch (mListType) {
                    case IMAGES:
                        ((TrackingTabActivity) getActivity()).getCurrentObjectData().getGpxImages().removeAll(toDelete);
                        break;
                    case WAYPOINTS:
                        ((TrackingTabActivity) getActivity()).getCurrentObjectData().getGpxWaypoints().removeAll(toDelete);

                        break;
                }
                // Finishing the mode triggers onDestroyActionMode, which hides the checkboxes.
                mode.finish();
                handled = true;
                break;
            default:
                // Any other item also ends the mode but reports it as unhandled.
                mode.finish();
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The guard makes sure the toggle hides the checkboxes and does not show them.
        if (mCheckBoxModeEnabled) {
            toggleCheckBoxMode();
        }
    }
}
