/*
 * Shows a map screen with a save-for-offline mode, with the map itself in a separate
 * BaseMapFragment added once under the tag "basemap". The options menu offers the save item only
 * when offline saving is enabled and the selected map layer can be saved. Choosing it levels the
 * camera, starts an action mode, shows the MapSavingView overlay and hides the map's buttons.
 * Confirming passes the overlay's area to a SaveMapTilesTask. Ending the action mode in any way
 * hides the overlay and shows the buttons again, and destroying the fragment cancels the task.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.saveoffline.MapSavingView;
import de.mirorix.saveoffline.SaveMapTilesTask;

public class StandardMapFragment extends SherlockFragment implements ActionMode.Callback {

    /**
     * Tag used both to add the map fragment and to look it up again in getMapFragment, so the two
     * must stay equal.
     */
    private static final String BASEMAP_TAG = "basemap";

    /**
     * Holds only the most recently started save task, so it can be cancelled when a new save
     * starts or the fragment is destroyed.
     */
    private SaveMapTilesTask mSaveMapTilesTask;

    private MapSavingView mSavingView;
    private boolean mOfflineFunctionality;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance, so a later change to the offline setting takes effect
        // only when the fragment is created again.
        mOfflineFunctionality = AppProperties.getOfflineSettings().offlineSavingEnabled();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.standard_map_fragment, container, false);

        mSavingView = (MapSavingView) view.findViewById(R.id.mapSavingView);

        // After recreation the fragment manager restores the map fragment by itself, so adding it
        // again here would put a second map fragment into the container.
        if (savedInstanceState == null) {
            // BaseMapFragment instanziieren, falls die Activity gerade erzeugt wird
            getSherlockActivity().getSupportFragmentManager().beginTransaction().add(R.id.baseMapFragmentContainer, new BaseMapFragment(), BASEMAP_TAG)
                    .commit();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        if (mSaveMapTilesTask != null) {
            // cancel(false) asks the task to stop without interrupting a thread that is already
            // running.
            mSaveMapTilesTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_menu, menu);
        if (!mOfflineFunctionality) {
            // Removing the item here makes findItem return null in onPrepareOptionsMenu, which
            // then skips the visibility check.
            menu.removeItem(R.id.edit_menu_item);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem offlineSaving = menu.findItem(R.id.edit_menu_item);
        if (offlineSaving != null) {
            // Runs each time the menu is prepared, so the item follows the currently selected
            // layer.
            offlineSaving.setVisible(MapLayerContainer.instance(getSherlockActivity()).selectedLayerIsSaveable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_menu_item) {
            enableActionMode();
            return true;
        }

        // Returning false leaves other menu items to other handlers.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.save_menu, menu);
        MenuItem save = menu.findItem(R.id.save_menu_item);
        if (save != null) {
            // Replaces the title from the save_menu resource with the offline-saving text.
            save.setTitle(R.string.Offline_speichern);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.save_menu_item) {
            // Only the save item starts saving, but any item click finishes the mode, which leads
            // to onDestroyActionMode hiding the overlay.
            startOfflineSaving(mSavingView.getSavingArea());
        }
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mSavingView.setVisibility(View.GONE);
        getMapFragment().showAllButtons();
    }

    private void enableActionMode() {
        // Stops the save mode from starting once the fragment is no longer resumed.
        if (!isResumed()) {
            // Activity raus, Speichermodus darf nicht mehr gestartet werden.
            return;
        }

        BaseMapFragment mapFragment = getMapFragment();

        GoogleMap map = null;
        if (mapFragment != null) {
            map = mapFragment.getMap();
        }

        if (map == null) {
            // ohne Karte nichts tun
            return;
        }

        // Kamera auf 2D-Platte
        float zoom = Math.max(map.getCameraPosition().zoom, 11.0F);
        // Sets tilt and bearing to 0 and keeps the camera target, with a zoom of at least 11: zoom
        // 8 becomes 11, zoom 14 stays 14.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().tilt(0).bearing(0).zoom(zoom).target(map.getCameraPosition().target)
                .build()));

        // This fragment is the callback, so the menu and click handling above drive the started
        // mode.
        ActionMode actionMode = getSherlockActivity().startActionMode(StandardMapFragment.this);
        /* hand over references */
        mSavingView.setActionMode(actionMode);
        mSavingView.setMap(map);
        // The bottom layout height is used both as the overlay's padding value and as its bottom
        // margin, so the overlay ends above that layout.
        int bottomHeight = mapFragment.getBottomLayoutHeight();
        mSavingView.setHeightPadding(bottomHeight);
        FrameLayout.LayoutParams savingParams = (FrameLayout.LayoutParams) mSavingView.getLayoutParams();
        savingParams.setMargins(0, 0, 0, bottomHeight);

        mSavingView.setLayoutParams(savingParams);

        // Called only after the action mode, map, padding and margins have been handed over.
        mSavingView.initView();
        mSavingView.setVisibility(View.VISIBLE);

        mapFragment.hideAllButtons();

    }

    private void startOfflineSaving(LatLngBounds latLngBounds) {
        // Checked again because the selected layer can change between opening the mode and
        // confirming it.
        if (!MapLayerContainer.instance(getSherlockActivity()).selectedLayerIsSaveable()) {
            return;
        }

        if (mSaveMapTilesTask != null) {
            mSaveMapTilesTask.cancel(false);
        }
        mSaveMapTilesTask = new SaveMapTilesTask(getSherlockActivity());
        // The bounds go in as north latitude, west longitude, east longitude, south latitude.
        mSaveMapTilesTask.executeWrapped(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.longitude,
                latLngBounds.southwest.latitude);
    }

    private BaseMapFragment getMapFragment() {
        // Returns null while no fragment with the tag has been added, which enableActionMode
        // checks.
        return (BaseMapFragment) getSherlockActivity().getSupportFragmentManager().findFragmentByTag(BASEMAP_TAG);
    }
}
