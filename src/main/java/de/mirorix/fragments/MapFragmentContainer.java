/*
 * Shows tours and POIs on a map, either as a clustered list fed by the list callbacks or as one
 * detailed object drawn by a background task. List callbacks add, remove or replace clusterables
 * in the inherited cluster engine and then post a camera move to their bounds. Detail data clears
 * mMapObjects and starts LoadDetailsTask, which builds marker and polyline options off the UI
 * thread and publishes them to onProgressUpdate; there they are added to the map and recorded in
 * mMapObjects. Info-window clicks resolve the marker to a TourOrPoi through mMapObjects or the
 * cluster tree and open a tracking or details activity. onDestroyView cancels the task and clears
 * mMapObjects, so the next onResume finds no markers and redraws.
 */
package de.mirorix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.clustering.IClusterable;
import de.mirorix.clustering.QuadTreeNode;
import de.mirorix.maps.MapClusterInfoWindowClickListener;
import de.mirorix.maps.MapObjectContainer;
import de.mirorix.maps.MapUpdateFactory;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.Pois;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;
import de.mirorix.routing.RoutingResult;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base-Map for use with tabs - map-datatransfer is done here - updates the
 * content of an overlay-list
 */
public class MapFragmentContainer extends BaseMapFragment implements IDetailListFragment, IDetailsFragment,
        GoogleMap.OnInfoWindowClickListener {

    /* Worker */
    private LoadDetailsTask mLoadDetailsTask;

    /* Data */
    private MapObjectContainer mMapObjects;

    /* UI Elements */
    private ProgressBar mProgressBar;

    /*
     * Lifecycle //****************************************************************************
     */
    @Override
    public void onCreate(Bundle instanceState) {

        super.onCreate(instanceState);

        // Created here rather than with the view, so it survives view recreation; onDestroyView
        // only clears it and never replaces it.
        mMapObjects = new MapObjectContainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {

        View rootView = super.onCreateView(inflater, container, instanceState);
        Log.e(getClass(), "OnCreateView MapFragmentContainer");

        // LoadDetailsTask shows this bar in onPreExecute and hides it in onPostExecute, so it must
        // exist in the layout that the base class inflates.
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMap);

        return rootView;
    }

    /*
     * Fragment callbacks //*******************************************************************
     */
    @Override
    public void onResume() {

        super.onResume();

        // Without a map every step is skipped, including listener registration.
        if (getMap() != null) {

            getMap().setOnInfoWindowClickListener(this);

            // Redraws only when nothing is drawn yet, for example after onDestroyView has cleared
            // mMapObjects. The list tab recenters on its clusterables, and the details tab redraws
            // the activity's current object.
            if (!mMapObjects.hasMarker()) {

                final Activity activity = getActivity();
                if (activity instanceof DetailListTabActivity) {

                    getClusterEngine().moveCameraToClusterablesBounds();

                } else if (activity instanceof DetailsTabActivity) {

                    onNewDetailedData(((DetailsTabActivity) activity).getCurrentObjectData());

                }
            }

            Log.e(getClass(), "onResume()");
        }
    }

    @Override
    public void onDestroyView() {

        if (mLoadDetailsTask != null) {
            // cancel(false) does not interrupt doInBackground; the POI loop checks isCancelled
            // before each item, and onPostExecute is skipped for a cancelled task.
            mLoadDetailsTask.cancel(false);
        }

        // Empties the container so the next onResume sees no markers and draws again.
        mMapObjects.clear();

        Log.e(getClass(), "onDestroyView() removed markers");
        super.onDestroyView();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // Cluster markers go to the shared cluster handler; any other marker is resolved to a
        // TourOrPoi in two steps.
        if (getClusterEngine().ownsMarker(marker)) {

            MapClusterInfoWindowClickListener.handleClick(getSherlockActivity(), getClusterEngine(), marker);

        } else {

            // Markers drawn by LoadDetailsTask are looked up in mMapObjects first; otherwise the
            // first clusterable of the quad tree node behind the marker is used.
            TourOrPoi clickedTourOrPoi = mMapObjects.getObject(marker);
            if (clickedTourOrPoi == null) {

                // get TourOrPoi from QuadTreeNode by marker
                QuadTreeNode node = getClusterEngine().tryGetQuadTreeNodeByMarker(marker);
                if (node != null && node.getClusterables().size() > 0) {

                    IClusterable clusterable = node.getClusterables().get(0);
                    if (clusterable instanceof TourOrPoi) {

                        clickedTourOrPoi = ((TourOrPoi) clusterable);
                    }
                }
            }
            // If neither lookup yields an object, the click does nothing.
            if (clickedTourOrPoi != null) {

                // GPX tracks open the tracking screen with only a header text; every other object
                // opens the details screen with its id, type and title as extras.
                if (clickedTourOrPoi instanceof GPXTrack) {

                    Intent intent = new Intent(getActivity(), TrackingTabActivity.class);
                    intent.putExtra("headerText", clickedTourOrPoi.getTitle());
                    startActivity(intent);

                } else {

                    String objectId = clickedTourOrPoi.getId();
                    String type = clickedTourOrPoi.getType();
                    String title = clickedTourOrPoi.getTitle();

                    // start new Activity with ObjectData
                    Intent intent = new Intent(getActivity(), DetailsTabActivity.class);
                    intent.putExtra("headerText", title);
                    intent.putExtra("objectId", objectId);
                    intent.putExtra("objectType", type);
                    startActivity(intent);
                }
            }
        }
    }

    /*
     * IDetailsFragment implementation //******************************************************
     */
    @Override
    public void onNewDetailedDataAsync(DetailedTourOrPoi newDetailed) {
    }

    @Override
    public void onNewDetailedData(DetailedTourOrPoi newDetailed) {

        // Nothing happens without a map or with null data.
        if (getMap() != null && newDetailed != null) {

            // A new load starts only when no earlier task is still running uncancelled; data that
            // arrives during a running load is dropped, not queued.
            if (mLoadDetailsTask == null || mLoadDetailsTask.getStatus() != AsyncTask.Status.RUNNING
                    || mLoadDetailsTask.isCancelled()) {

                // Removes the previous object's markers and polylines before the new task draws
                // into the same container.
                mMapObjects.clear();

                mLoadDetailsTask = new LoadDetailsTask();
                mLoadDetailsTask.executeWrapped(newDetailed);

                // The elevation profile is enabled only for routing tours that have geometry.
                if (newDetailed.getType().equals(DetailedTourOrPoiType.routingTour.name())
                        && newDetailed.hasGeometry()) {

                    enableElevationProfileFragment(newDetailed.getRoutingContainer());
                }

                // set mapContent limit boundingBox
                if (newDetailed.hasGeometry()) {

                    // The content panel is a child fragment that may be absent; when present, it
                    // is limited to the object's geometry.
                    MapContentPanelFragment mapContentPanelFragment = (MapContentPanelFragment) getChildFragmentManager()
                            .findFragmentById(R.id.map_content_panel_fragment_container);
                    if (mapContentPanelFragment != null) {

                        mapContentPanelFragment.limitToBounds(newDetailed.getGeometry());
                        Log.e(getClass(), "Limited MapContentPanel to BoundingBox");
                    }
                }
            }
        }
    }

    /*
     * IDetailListFragment implementation //***************************************************
     */
    @Override
    public DetailListTabType getTabType() {

        return DetailListTabType.MAP;
    }

    @Override
    public void onDetailListElementAdded(Collection<? extends TourOrPoi> newElements, TourOrPoi added) {

        // Wraps the single element in a list and uses the batch path, so both paths share the
        // coordinate filter and the camera update.
        List<TourOrPoi> wrapper = new ArrayList<TourOrPoi>();
        wrapper.add(added);
        onDetailListElementsAdded(newElements, wrapper);
    }

    @Override
    public void onDetailListElementsAdded(Collection<? extends TourOrPoi> newElements,
            Collection<? extends TourOrPoi> added) {

        // A null or empty batch changes nothing and does not move the camera.
        if (added != null && added.size() > 0) {

            for (TourOrPoi top : added) {

                double latitude = top.getLatitude();
                double longitude = top.getLongitude();

                // A zero or NaN value in either coordinate counts as missing; for example,
                // latitude 47.2 with longitude 0.0 is logged and left off the map.
                if (latitude == 0.0 || longitude == 0.0 || Double.isNaN(latitude) || Double.isNaN(longitude)) {

                    Log.d(getClass(), "Invalid coordinates: " + top.getTitle() + " (id=" + top.getId() + ")");;

                } else {

                    getClusterEngine().addClusterable(top);
                }
            }

            // The camera is moved once per batch, after all valid elements are added.
            updateCameraAfterElementsChanged();
        }
    }

    @Override
    public void onDetailListElementRemoved(Collection<? extends TourOrPoi> newElements, TourOrPoi removed) {

        List<TourOrPoi> wrapper = new ArrayList<TourOrPoi>();
        wrapper.add(removed);
        onDetailListElementsRemoved(newElements, wrapper);
    }

    @Override
    public void onDetailListElementsRemoved(Collection<? extends TourOrPoi> newElements,
            Collection<? extends TourOrPoi> removed) {

        // Removing elements does not move the camera.
        getClusterEngine().removeClusterables(removed);
    }

    @Override
    public void onDetailListSearchResult(Collection<? extends TourOrPoi> searchedElements) {

        // A search result replaces all clusterables; unlike the add path, this adds them without
        // the coordinate filter.
        getClusterEngine().clearClusterables();
        getClusterEngine().addClusterables(searchedElements);

        updateCameraAfterElementsChanged();
    }

    @Override
    public void onDetailListSearchResultCleared(Collection<? extends TourOrPoi> newElements) {

        getClusterEngine().clearClusterables();
        // Goes through the add path so invalid coordinates are filtered; that path may already
        // post a camera move before the one below.
        onDetailListElementsAdded(null, newElements);

        updateCameraAfterElementsChanged();
    }

    @Override
    public void onDetailListElementsCleared() {

        // Clearing leaves the camera where it is.
        getClusterEngine().clearClusterables();
    }

    /*
     * Misc methods //*************************************************************************
     */
    private void updateCameraAfterElementsChanged() {

        // Only moves the camera for a resumed fragment with a view and a map. The move is posted
        // to the view, so it runs after the current callback has added its elements.
        if (isResumed() && getView() != null && getMap() != null) {

            getView().post(new Runnable() {

                @Override
                public void run() {

                    getClusterEngine().moveCameraToClusterablesBounds();
                }
            });
        }
    }

    /*
     * AsyncTask //****************************************************************************
     */
    private class LoadDetailsTask extends AsyncTask<DetailedTourOrPoi, Object, Object> {

        /**
         * Codes sent as the first progress value. UPDATE_LAST_POLYLINE also carries the offline
         * flag that the bounds camera move needs.
         */
        private static final int UPDATE_POLYLINE = 1;
        private static final int UPDATE_MARKER = 2;
        private static final int UPDATE_LAST_POLYLINE = 3;
        /**
         * Holds one travel-mode drawable id per route step, in step order; polyline segment j
         * later takes its colour from entry j.
         */
        private ArrayList<Integer> colors = new ArrayList<Integer>();

        @SuppressLint("NewApi")
        public void executeWrapped(DetailedTourOrPoi... params) {

            // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
            // executor is used to avoid waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

            } else {
                execute(params);
            }
        }

        @Override
        protected void onPreExecute() {

            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(DetailedTourOrPoi... params) {

            // pass current location to MapObjectContainer
            mMapObjects.setCurrentLocation(getLastKnownLocation());

            // Only the first argument is used.
            DetailedTourOrPoi objectData = params[0];
            // A tour is drawn only when it has geometry. Any other object is drawn as one marker
            // when both coordinates are non-zero.
            if (objectData.isTour()) {

                String geometry = objectData.getGeometry();
                if (geometry != null) {

                    // The tour's start marker is published before any route step markers or
                    // polylines.
                    MarkerOptions startMarker = mMapObjects.createStartMarker(objectData);
                    publishProgress(UPDATE_MARKER, startMarker, null);

                    // Routing tours with public transport items get one marker per step and one
                    // coloured polyline per segment; every other tour gets a single polyline from
                    // createGeometry.
                    if (objectData.getRoutingContainer() != null
                            && objectData.getRoutingContainer().getPositionsOfOepnvItems().size() > 0) {

                        RoutingContainer routingContainer = objectData.getRoutingContainer();
                        int l = 0;

                        String travelLine;
                        String routingNetwork;

                        Collection<RoutingResult> results = routingContainer.getResultValues();

                        // l counts results, meaning legs between consecutive waypoints, and k
                        // counts steps. Only the first route and its first leg are read from each
                        // result.
                        for (RoutingResult result : results) {

                            ArrayList<RoutingResult.Step> stepInformation = (result.getRoutes())
                                    .get(0).getLegs()
                                    .get(0).getSteps();

                            int k = 0;
                            for (RoutingResult.Step singleStep : stepInformation) {

                                MarkerOptions startMarkerOptions = new MarkerOptions();
                                travelLine = singleStep.getTravelLine();

                                // if <> metro line fetch appropriate network name
                                if (travelLine == null || travelLine.equals("")) {

                                    // find out routing network out of the routingcontainer
                                    routingNetwork = objectData.getRoutingNetwork();

                                    RoutingNetwork network = RoutingNetwork.getNetworkByName(routingNetwork);

                                    startMarkerOptions.title(" " + network.getTravelMode().getName() + " ");

                                } else {

                                    startMarkerOptions.title(" " + travelLine + " ");
                                }
                                // Anchors the icon near its top-left corner instead of the default
                                // bottom centre.
                                startMarkerOptions.anchor(0.05F, 0.05F);

                                String from = null;
                                String to = null;
                                // The first step starts at waypoint l, and the last step ends at
                                // waypoint l+1, wrapping to 0 after the last result. For example,
                                // with 3 results the last step of result 2 ends at item 0. In a
                                // one-step leg, k is 0, so only from is set here.
                                if (k == 0) {
                                    from = DnDListAdapter.convertAddressToString(routingContainer.getItem(l));
                                } else if (k == stepInformation.size() - 1) {
                                    if (l + 1 >= results.size()) {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
                                    } else {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(l + 1));
                                    }
                                }

                                // Ends not set from waypoints are filled with the stop names from
                                // the step's Mentz info. Without that info, the snippet always
                                // shows waypoints l and l+1 with the same wrap.
                                if (singleStep.getMentzInfo() != null) {
                                    if (from == null)
                                        from = singleStep.getMentzInfo().getFrom().getName();
                                    if (to == null)
                                        to = singleStep.getMentzInfo().getTo().getName();
                                    startMarkerOptions.snippet(MyApplication.getAppContext().getResources()
                                            .getString(R.string.von) + " " + from + "\n"
                                            + MyApplication.getAppContext().getResources().getString(R.string.bis)
                                            + " " + to);

                                } else {
                                    startMarkerOptions.snippet(MyApplication.getAppContext().getResources()
                                            .getString(R.string.von)
                                            + " "
                                            + DnDListAdapter.convertAddressToString(routingContainer.getItem(l))
                                            + "\n"
                                            + MyApplication.getAppContext().getResources().getString(R.string.bis)
                                            + " "
                                            + DnDListAdapter.convertAddressToString(routingContainer
                                                    .getItem(l + 1 >= results.size() ? 0 : l + 1)));
                                }

                                startMarkerOptions.draggable(false);

                                startMarkerOptions.position(singleStep.getStartLocation().getLatLng());

                                Log.d(getClass(), "TravelMode: " + singleStep.getTravelMode());

                                // A value of -1 means the travel mode has no drawable, so the
                                // routing network's default icon is used. The value, including -1,
                                // is still recorded in colors for the polyline colour.
                                int i = Routing.getTravelModeDrawable(singleStep.getTravelMode());

                                colors.add(Integer.valueOf(i));

                                if (i == -1) {
                                    startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                                            .decodeResource(MyApplication.getAppContext().getResources(),
                                                    Routing.getDefaultTravelModeDrawable(objectData
                                                            .getRoutingNetwork()))));
                                } else {
                                    startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                                            .decodeResource(MyApplication.getAppContext().getResources(), i)));
                                }

                                // add marker
                                publishProgress(UPDATE_MARKER, startMarkerOptions, null);
                                k++;
                            }

                            l++;
                        }

                        // The geometry is a space-separated list of longitude,latitude pairs.
                        String[] coordinates = geometry.split(" ");

                        // Each counter value is used as an exclusive end index into coordinates.
                        // colors.get(j) pairs segment j with the j-th recorded step, so counter
                        // needs no more entries than colors.
                        final ArrayList<Integer> counter = Routing.getRoutingStepSizes(routingContainer);
                        int help = 0;

                        for (int j = 0; j < counter.size(); j++) {

                            final PolylineOptions polyline = new PolylineOptions();
                            polyline.zIndex(2.0F);
                            // color by travel mode
                            polyline.color(Routing.getPolyLineColor(colors.get(j).intValue()));

                            // help starts each segment at the last index of the previous one, so
                            // adjacent polylines share a point. For example, counter [5, 9] draws
                            // indices 0 to 4, then 4 to 8.
                            for (int k = help; k < counter.get(j).intValue(); k++) {

                                String[] coordinateParts = coordinates[k].split(",");

                                // coordinates are given as longitude,latitude
                                final double latitude = Double.valueOf(coordinateParts[1]);
                                final double longitude = Double.valueOf(coordinateParts[0]);

                                // Extends the bounds that the UPDATE_LAST_POLYLINE handler fits
                                // the camera to.
                                mMapObjects.updateBounds(latitude, longitude);
                                polyline.add(new LatLng(latitude, longitude));
                                help = k;
                            }

                            // Only the final segment triggers the camera fit; earlier segments are
                            // just added.
                            if (j == counter.size() - 1) {

                                publishProgress(UPDATE_LAST_POLYLINE, polyline, objectData.isSavedOffline());

                            } else {
                                publishProgress(UPDATE_POLYLINE, polyline);
                            }
                        }

                    } else {

                        // geometry -> polyline -> add
                        PolylineOptions polyline = mMapObjects.createGeometry(geometry, objectData.getPolylineColor());
                        // A single polyline in the object's own colour, published as the last one
                        // so the camera fits its bounds.
                        publishProgress(UPDATE_LAST_POLYLINE, polyline, objectData.isSavedOffline());
                    }

                    OAApiV1 api = OAApiV1.instance(getActivity());
                    // POIs
                    Pois pois = objectData.getPois();
                    if (pois != null) {

                        ArrayList<Pois.Poi> poi = pois.getPoi();
                        if (poi != null) {

                            // POIs are processed in batches of 10. Cache hits go into linkedPois,
                            // and ids missing from the cache are joined with commas for one web
                            // request per batch.
                            String idList = new String("");
                            Set<DetailedTourOrPoi> linkedPois = new HashSet<DetailedTourOrPoi>();
                            // The loop stops early when the task is cancelled; markers from
                            // batches already flushed stay published.
                            for (int i = 0; i < poi.size() && !isCancelled(); i++) {

                                DetailedTourOrPoi linkedPoi;

                                Pois.Poi tmp = poi.get(i);
                                if (tmp != null) {

                                    // check if poi is available in cache
                                    String id = tmp.getId();
                                    if (id != null) {

                                        // Any exception from the cache read counts as a cache
                                        // miss.
                                        try {

                                            linkedPoi = api.receiveDetailedGsonFromInternalStorage(id);
                                            linkedPois.add(linkedPoi);

                                        } catch (Exception e) {
                                            // Poi not available in cache -> multiple ids in idList
                                            // -> webcall
                                            if (idList.length() > 0) {
                                                idList = idList.concat("," + id);
                                            } else {
                                                idList = idList.concat(id);
                                            }
                                        }
                                    }
                                }
                                // Keeps collecting until the 10th item of a batch or the last
                                // item. With 23 POIs, batches flush at i = 9, 19 and 22. Null
                                // entries and null ids still count toward these boundaries.
                                if (i != poi.size() - 1 && (i + 1) % 10 != 0) {
                                    continue;
                                }

                                if (idList.length() > 0) {

                                    // Missing POIs are fetched in one web call and written to the
                                    // cache, so later loads can find them there.
                                    Set<DetailedTourOrPoi> webinput = api.receiveDetailedTourOrPoisFromWeb(idList);
                                    api.cacheDetailedGsonsToInternalStorage(webinput, 10);
                                    linkedPois.addAll(webinput);
                                }

                                for (TourOrPoi top : linkedPois) {

                                    // Null results and objects with a zero coordinate get no
                                    // marker.
                                    if (top != null && top.getLatitude() != 0.0 && top.getLongitude() != 0.0) {

                                        MarkerOptions poiOptions = mMapObjects.createPoiMarker(top);
                                        publishProgress(UPDATE_MARKER, poiOptions, top);

                                    }
                                }

                                // Reset after each flush so the next batch starts empty.
                                idList = new String("");
                                linkedPois.clear();

                            }
                        }
                    }
                }

            } else if (objectData.getLatitude() != 0.0 && objectData.getLongitude() != 0.0) {
                // mostly this is a POI

                MarkerOptions poiMarker = mMapObjects.createPoiMarker(objectData);
                // The marker is published with no TourOrPoi attached.
                publishProgress(UPDATE_MARKER, poiMarker, null);

            }

            // The result is unused; all drawing happens through progress updates.
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... params) {

            // Runs on the UI thread, so every map call and every write to mMapObjects from the
            // task happens here. UPDATE_POLYLINE sends only two values, so index 2 is read only
            // for the other codes.
            switch ((Integer) params[0]) {

                case UPDATE_POLYLINE:

                    mMapObjects.addPolyline(getMap().addPolyline((PolylineOptions) params[1]));
                    break;

                case UPDATE_LAST_POLYLINE:

                    mMapObjects.addPolyline(getMap().addPolyline((PolylineOptions) params[1]));

                    // animate camera
                    Boolean offlineMode = (Boolean) params[2];
                    // Fits the camera to the collected bounds with 40 px padding, passing the
                    // offline flag to MapUpdateFactory.
                    if (mMapObjects.hasBounds()) {
                        getMap().animateCamera(
                                MapUpdateFactory.newLatLngBounds(mMapObjects.getBounds(), 40,
                                        offlineMode));
                    }
                    break;

                case UPDATE_MARKER:

                    // The marker is stored together with its TourOrPoi, which is null for start
                    // and step markers; onInfoWindowClick looks it up later through getObject.
                    mMapObjects.addMarker(getMap().addMarker((MarkerOptions) params[1]), (TourOrPoi) params[2]);
                    break;

            }
        }

        /**
         * Runs only for a task that was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {

            // remove ProgressBar
            mProgressBar.setVisibility(View.GONE);

            // animate camera to the first marker
            LatLng position = mMapObjects.getFirstMarkerPosition();
            // Zooms to level 15 on the first recorded marker, if any; a POI without usable
            // coordinates therefore gets no camera move.
            if (position != null) {
                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0F));
            }
        }
    }
}
