/*
 * Lets the user pick one location on a map and returns it to the calling activity. The fragment
 * shows a progress holder layout, adds a MarkerMapFragment under a tag and listens to its marker
 * events. Each new or moved marker starts a LocationSearchTask, which reverse-geocodes the point
 * in the background and then, on the UI thread, redraws the marker and may update
 * mSelectedLocation. The finish menu item is shown only while a selection exists. Choosing it puts
 * the selection into the activity result as a MapLocation under "mapLocation" and finishes the
 * activity; a starting location can be passed in the arguments under the same key.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.bundles.MapLocation;
import de.mirorix.maps.Geocoder;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.routing.Routing;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.utils.Log;

import java.util.List;
import java.util.Locale;

public class LocationSelectionMapFragment extends SherlockFragment implements MarkerMapFragment.MarkerListener {

    /**
     * Used both to add the child map fragment and to find it again in getMapFragment, so the two
     * lookups must use this same tag.
     */
    private static final String MARKERMAP_TAG = "markermap";

    /**
     * Current selection. Null means nothing is chosen, which hides the finish item and makes
     * finishing return no result; a new marker replaces it, deleting the marker clears it, and the
     * latest lookup may update it.
     */
    private RoutingAddress mSelectedLocation;

    /**
     * Marker this fragment last added to the map, kept so it can be removed before a new one is
     * drawn and when the view is destroyed.
     */
    private Marker mMarker;

    private ProgressBar mProgressBar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A location passed in by the caller becomes the starting selection and is looked up at
        // once; the view does not exist yet, so the task's progress bar checks find null here.
        if (getArguments() != null && getArguments().containsKey("mapLocation")) {
            MapLocation mapLocation = getArguments().getParcelable("mapLocation");
            mSelectedLocation = mapLocation.getRoutingAddress();
            new LocationSearchTask(getActivity()).setAddress(mSelectedLocation);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.progress_fragment_holder, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // On recreation the fragment manager restores the map fragment itself, so adding it again
        // would put a second one under the same tag.
        if (savedInstanceState == null) {
            getSherlockActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.progress_fragment_container, new MarkerMapFragment(), MARKERMAP_TAG)
                    .commit();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set on every resume because the map fragment may have been recreated;
        // the camera then centres on the current selection, if there is one.
        getMapFragment().setMarkerListener(this);
        moveCameraToStartingPoint();
    }

    @Override
    public void onDestroyView() {

        if (mMarker != null) {
            mMarker.remove();
        }

        Log.e(getClass(), "onDestroyView() removed marker");
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.finish_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.finish_menu_item);
        if (item != null) {
            // Evaluated again whenever a lookup calls supportInvalidateOptionsMenu, so the item
            // appears once a selection exists.
            item.setVisible(mSelectedLocation != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        if (item.getItemId() == R.id.finish_menu_item) {
            // May pass null, in which case the activity finishes without setting a result.
            onLocationSelected(mSelectedLocation);
            success = true;
        }

        return success;
    }

    @Override
    public void onNewMarkerRequested(LatLng latLng) {

        Location currentLocation = new Location("TMP");
        currentLocation.setLatitude(latLng.latitude);
        currentLocation.setLongitude(latLng.longitude);

        MarkerOptions mMarkerOptions = new MarkerOptions();
        mMarkerOptions.position(latLng);
        mMarkerOptions.draggable(true);
        mMarkerOptions.title(getString(R.string.Standort));
        mMarkerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon("currentCondition"));

        // The marker is drawn at once at the tapped point; the lookup started below may replace it
        // with one carrying the address as its snippet.
        setMarker(mMarkerOptions);

        // The raw coordinates become the selection immediately and are flagged so that the task
        // reverse-geocodes them.
        mSelectedLocation = new RoutingAddress(Locale.getDefault());
        mSelectedLocation.setLatitude(latLng.latitude);
        mSelectedLocation.setLongitude(latLng.longitude);
        mSelectedLocation.setNeedsUpdate(true);

        new LocationSearchTask(getActivity()).setAddress(mSelectedLocation);
    }

    @Override
    public void onMarkerDeleted(Marker marker) {
        mSelectedLocation = null;
    }

    @Override
    public void onMarkerMoved(Marker marker) {
        // Only a lookup is started here; mSelectedLocation changes when that lookup finishes and
        // is still the latest one.
        RoutingAddress selectedAddress = new RoutingAddress(Locale.getDefault());
        selectedAddress.setLatitude(marker.getPosition().latitude);
        selectedAddress.setLongitude(marker.getPosition().longitude);
        selectedAddress.setNeedsUpdate(true);

        new LocationSearchTask(getActivity()).setAddress(selectedAddress);
    }

    private void onLocationSelected(RoutingAddress address) {

        if (address != null) {
            Intent result = new Intent();
            result.putExtra("mapLocation", new MapLocation(address));
            getSherlockActivity().setResult(Activity.RESULT_OK, result);
        }

        getSherlockActivity().finish();
    }

    private void moveCameraToStartingPoint() {
        // check if the selectedLocation is something

        if (mSelectedLocation != null && getMap() != null) {
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mSelectedLocation.getLatitude(),
                    mSelectedLocation.getLongitude()), 15));
        }
    }

    private void setMarker(MarkerOptions options) {
        // Any previous marker is removed first, so at most one marker from this fragment stays on
        // the map; null options only clear it.
        if (mMarker != null) {
            mMarker.remove();
        }

        if (options != null) {
            // getMap() may return null before the map is ready, in which case no marker is added.
            GoogleMap map = getMap();
            if (map != null) {
                mMarker = map.addMarker(options);
            }
        }
    }

    private GoogleMap getMap() {
        MarkerMapFragment mapFragment = getMapFragment();
        return mapFragment != null ? mapFragment.getMap() : null;
    }

    private MarkerMapFragment getMapFragment() {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity == null) {
            return null;
        }
        return (MarkerMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MARKERMAP_TAG);
    }

    /**
     * Most recently started lookup, set in setAddress before the task runs; older tasks that
     * finish later do not overwrite the selection.
     */
    private LocationSearchTask mLatestTask;

    /**
     * The String result is unused: doInBackground returns null, and the outcome travels in
     * mMarkerOptions and mGeocoderResult instead.
     */
    private class LocationSearchTask extends AsyncTask<RoutingAddress, Void, String> {

        private MarkerOptions mMarkerOptions;

        private Geocoder mGeocoder;

        private final String mTitle;

        private RoutingAddress mGeocoderResult;

        public LocationSearchTask(Context context) {
            mGeocoder = new Geocoder(context);
            mTitle = context.getString(R.string.Standort);
        }

        /**
         * Starts the task as well as supplying its input, so each instance can be used only once,
         * as AsyncTask allows a single execution.
         */
        public void setAddress(RoutingAddress selectedAddress) {
            mLatestTask = this;

            // From Honeycomb on, plain execute queues tasks one behind another, so the thread pool
            // is used to let lookups overlap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedAddress);
            } else {
                execute(selectedAddress);
            }
        }

        @Override
        protected void onPreExecute() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(RoutingAddress... routingAddresses) {

            RoutingAddress routingAddress = routingAddresses[0];

            // With a null address mMarkerOptions stays null, so finishing the task only removes
            // the current marker.
            if (routingAddress != null) {

                mMarkerOptions = new MarkerOptions();
                mMarkerOptions.title(mTitle);
                mMarkerOptions.draggable(true);
                mMarkerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon("currentCondition"));

                // Addresses not flagged for update are shown as they are, without a geocoder call.
                if (routingAddress.needsUpdate()) {
                    RoutingAddress geocoderResult = performGeocodeUpdate(routingAddress);

                    if (geocoderResult != null) {
                        // The result is applied to the selection on the UI thread in
                        // onPostExecute, and only by the most recently started lookup.
                        mGeocoderResult = geocoderResult;
                        mMarkerOptions.snippet(DnDListAdapter.convertAddressToString(geocoderResult));
                        mMarkerOptions.position(new LatLng(geocoderResult.getLatitude(),
                                geocoderResult.getLongitude()));
                    }

                } else {
                    mMarkerOptions.snippet(DnDListAdapter.convertAddressToString(routingAddress));
                    mMarkerOptions.position(new LatLng(routingAddress.getLatitude(), routingAddress.getLongitude()));
                }
            }

            return null;
        }

        private RoutingAddress performGeocodeUpdate(RoutingAddress original) {

            Location currentLocation = new Location("tmp");
            currentLocation.setLatitude(original.getLatitude());
            currentLocation.setLongitude(original.getLongitude());

            Address newAddress;

            try {
                // Only one candidate is requested; a null or empty list is turned into an
                // exception so it takes the same failure path.
                List<Address> addressList = mGeocoder.getFromLocation(currentLocation.getLatitude(),
                        currentLocation.getLongitude(), 1);
                if (addressList == null || addressList.size() == 0) {
                    throw new Exception("Empty result from geocorder");
                }

                newAddress = addressList.get(0);

            } catch (Exception ex) {
                // On failure the task is cancelled, so onCancelled runs instead of onPostExecute:
                // the marker is redrawn at the original point but mSelectedLocation is not
                // changed.
                ex.printStackTrace();
                cancel(false);
                return original;
            }

            boolean geocoderResultUseful = false;
            // distanceTo returns metres, so an address whose position lies 120 m from the tapped
            // point is rejected and one 30 m away is kept; a null address counts as not useful.
            if (newAddress != null) {
                Location newAddressLocation = new Location("tmp");
                newAddressLocation.setLatitude(newAddress.getLatitude());
                newAddressLocation.setLongitude(newAddress.getLongitude());

                /*
                 * use only if new Location is within 50m of old location
                 */
                geocoderResultUseful = newAddressLocation.distanceTo(currentLocation) <= 50;
            }

            // A rejected result is replaced by a bare address at the original coordinates, named
            // by its lat/lon string, so the marker does not jump to a distant address.
            if (!geocoderResultUseful) {
                newAddress = new Address(Locale.getDefault());
                newAddress.setLatitude(currentLocation.getLatitude());
                newAddress.setLongitude(currentLocation.getLongitude());
                newAddress.setFeatureName(Routing.AddressToLatLonString(newAddress));

                Log.d(this.getClass(), "Geocoder - not useful");
            }

            return RoutingAddress.convertAddress(newAddress);
        }

        @Override
        protected void onPostExecute(String s) {

            // A cancelled task only hides the progress bar, refreshes the menu and redraws the
            // marker.
            if (isCancelled()) {
                onCancelled();
                return;
            }

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            // The identity check keeps a slower, superseded lookup from overwriting the selection;
            // the marker below is still redrawn by every task that finishes.
            if (mGeocoderResult != null && mLatestTask == this) {
                mSelectedLocation = mGeocoderResult;
            }

            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }

            setMarker(mMarkerOptions);

            // The camera pans to the new marker and keeps its current zoom.
            if (getMap() != null && mMarkerOptions != null) {
                getMap().animateCamera(CameraUpdateFactory.newLatLng(mMarkerOptions.getPosition()));
            }

        }

        @Override
        public void onCancelled() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }
            setMarker(mMarkerOptions);
        }
    }

}
