/*
 * Adds track-recording controls and track drawing to the BaseMapFragment map. The host activity
 * must implement ITrackingActivity. Button clicks are forwarded to it, and it reports back through
 * setRecordingStatus, setTrackpoints and onNewTrackData. New track data clears the shared
 * MapObjectContainer and starts a LoadTrackTask. The task builds marker and polyline options on a
 * background thread and adds them to the map on the UI thread through progress updates. The
 * container is cleared again when the view is destroyed, and onResume reloads the track when the
 * container holds no markers.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.maps.MapObjectContainer;
import de.mirorix.maps.MapUpdateFactory;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tracking.ITrackingActivity;
import de.mirorix.tracking.TrackRecorder;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Vector;

public class TrackingMapFragment extends BaseMapFragment implements ITrackingFragment {

    /**
     * reference to the attached tracking activity
     */
    private ITrackingActivity mActivity;

    /**
     * At most one load runs at a time; onNewTrackData drops new data while this task is running
     * and not cancelled.
     */
    private LoadTrackTask mLoadTrackTask;

    private ProgressBar mProgressBar;

    /**
     * Shared by the fragment and LoadTrackTask: the task fills it, and onNewTrackData and
     * onDestroyView clear it.
     */
    private MapObjectContainer mMapObjects;

    private ImageView mBtnAddImage;
    private ImageView mBtnAddWaypoint;
    private Button mBtnStart;
    private Button mBtnPause;
    private Button mBtnStop;
    private Button mBtnResume;

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        mMapObjects = new MapObjectContainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {

        // call into super class to create map fragment layout
        View rootView = super.onCreateView(inflater, container, instanceState);

        // Logged at error level although this is a lifecycle trace.
        Log.e(getClass(), "OnCreateView TrackingMapFragment");

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMap);
        // Inflated without attaching it, so it can be added to the root layout only after the
        // buttons and recording status are set.
        RelativeLayout recordView = (RelativeLayout) inflater.inflate(R.layout.mapfragment_container_trackrecording_button_layer, container, false);

        mBtnAddImage = (ImageView) rootView.findViewById(R.id.btnAddImage);
        // Shown but disabled until recording has started and a track point exists;
        // setRecordingStatus and setTrackpoints enable it.
        mBtnAddImage.setVisibility(View.VISIBLE);
        mBtnAddImage.setEnabled(false);
        mBtnAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create new GPX Image
                if (mActivity != null) {
                    mActivity.createGPXImage();
                }
            }

        });

        mBtnAddWaypoint = (ImageView) rootView.findViewById(R.id.btnAddWaypoint);
        mBtnAddWaypoint.setVisibility(View.VISIBLE);
        mBtnAddWaypoint.setEnabled(false);
        mBtnAddWaypoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create new GPX WP
                if (mActivity != null) {
                    mActivity.createGPXWaypoint();
                }

            }
        });

        /* button layer */
        mBtnStart = (Button) recordView.findViewById(R.id.btnTrackRecordStart);
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start is forwarded only when gpsActivated() returns true and an activity is
                // attached; otherwise the click does nothing.
                if (gpsActivated() && null != mActivity) {
                    mActivity.startTracking();
                }

            }
        });
        // Pause, stop and resume are wired to the same layer; setRecordingStatus decides which of
        // them are visible.
        mBtnPause = (Button) recordView.findViewById(R.id.btnTrackRecordPause);
        mBtnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mActivity) {
                    mActivity.pauseTracking();
                }

            }
        });
        mBtnStop = (Button) recordView.findViewById(R.id.btnTrackRecordStop);
        mBtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mActivity) {
                    mActivity.stopTracking();
                }
            }
        });
        mBtnResume = (Button) recordView.findViewById(R.id.btnTrackRecordResume);
        mBtnResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gpsActivated() && null != mActivity) {
                    mActivity.resumeTracking();
                }
            }
        });

        // Without an attached activity the buttons keep the visibility given in the layout file.
        if (null != mActivity) {
            setRecordingStatus(mActivity.getRecordingStatus());
        }

        ((RelativeLayout) rootView).addView(recordView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a map neither the logo margin nor the track can be set, so both steps are
        // skipped.
        if (null == getMap()) {
            return;
        }

        adjustMapLogoHeight();

        // Noch keine Marker => Trackdaten neu laden
        if (!mMapObjects.hasMarker()) {
            // An empty container, for example after onDestroyView cleared it, causes the
            // activity's current track to be drawn again.
            onNewTrackData(mActivity.getCurrentObjectData());
        }

        Log.e(getClass(), "onResume()");
    }

    @Override
    public void onDestroyView() {
        // The task's waypoint loop checks isCancelled, so cancelling stops it from adding further
        // markers.
        if (mLoadTrackTask != null) {
            mLoadTrackTask.cancel(false);
        }

        mMapObjects.clear();

        Log.e(getClass(), "onDestroyView() removed markers");

        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ITrackingActivity fails at attach time with a message
            // naming the activity.
            mActivity = (ITrackingActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ITrackingActivity");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the click listeners and setRecordingStatus stop calling into a detached
        // activity.
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onNewTrackData(GPXTrack newTrackData) {

        if (null == getMap() || null == newTrackData) {
            return;
        }
        // A new load starts when no task exists, the previous one is pending or finished, or it
        // was cancelled; a task that is running and not cancelled causes the new data to be
        // ignored.
        if (mLoadTrackTask == null || mLoadTrackTask.getStatus() != AsyncTask.Status.RUNNING || mLoadTrackTask.isCancelled()) {

            // Neue Daten => Alte Map Objekte entfernen
            mMapObjects.clear();
            Log.e(getClass(), "onNewTrackData()");

            mLoadTrackTask = new LoadTrackTask();
            mLoadTrackTask.load(newTrackData);
        }
    }

    /**
     * STOPPED shows only start and disables image and waypoint; STARTED shows only pause and
     * enables them only if a last track point exists; PAUSED shows stop and resume and leaves
     * their enabled state as it was.
     */
    public void setRecordingStatus(TrackRecorder.RecordingStatus newStatus) {
        switch (newStatus) {
            case STOPPED:
                mBtnStart.setVisibility(View.VISIBLE);
                mBtnPause.setVisibility(View.GONE);
                mBtnStop.setVisibility(View.GONE);
                mBtnResume.setVisibility(View.GONE);
                mBtnAddImage.setEnabled(false);
                mBtnAddWaypoint.setEnabled(false);
                break;
            case STARTED:
                mBtnStart.setVisibility(View.GONE);
                mBtnPause.setVisibility(View.VISIBLE);
                mBtnStop.setVisibility(View.GONE);
                mBtnResume.setVisibility(View.GONE);
                if (null != mActivity && mActivity.hasLastTrackPoint()) {
                    mBtnAddImage.setEnabled(true);
                    mBtnAddWaypoint.setEnabled(true);
                }
                break;
            case PAUSED:
                mBtnStart.setVisibility(View.GONE);
                mBtnPause.setVisibility(View.GONE);
                mBtnStop.setVisibility(View.VISIBLE);
                mBtnResume.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

    }

    /**
     * Only a size of exactly 1 enables the image and waypoint buttons: the first point makes the
     * size 1, and later calls with larger sizes leave the state unchanged.
     */
    public void setTrackpoints(Vector<Location> trackPoints) {
        if (trackPoints.size() == 1) {
            // trackpoints reached 1 => enable image/waypoint
            mBtnAddImage.setEnabled(true);
            mBtnAddWaypoint.setEnabled(true);
        }
        // Track points are added to the container in every case, including the first one.
        mMapObjects.addTrackPoints(trackPoints);
    }

    private void adjustMapLogoHeight() {
        // Posting defers the work until the view has been laid out, so the button layer has a
        // measured height.
        getMapLogoImageView().post(new Runnable() {

            @Override
            public void run() {
                // The tag marks that the margin was already raised, so repeated onResume calls add
                // the layer height only once: a bottom margin of 10 with a layer 60 high becomes
                // 70, and stays 70 afterwards.
                if (getMapLogoImageView().getTag() == null) {
                    int btnLayerHeight = ((View) mBtnStart.getParent()).getHeight();
                    RelativeLayout.LayoutParams logoImgLayout = (RelativeLayout.LayoutParams) getMapLogoImageView().getLayoutParams();
                    logoImgLayout.setMargins(0, 0, 0, logoImgLayout.bottomMargin + btnLayerHeight);
                    getMapLogoImageView().setLayoutParams(logoImgLayout);
                    getMapLogoImageView().setTag(true);
                }
            }
        });
    }

    /**
     * Task to visualize the track and the waypoints set in the current track
     */
    private class LoadTrackTask extends AsyncTask<Void, Object, Object> {

        /**
         * Action codes sent as the first progress value and dispatched in onProgressUpdate.
         */
        private static final int UPDATE_POLYLINE = 1;
        private static final int UPDATE_MARKER = 2;
        private static final int UPDATE_LAST_POLYLINE = 3;

        private GPXTrack mTrack;

        public void load(GPXTrack track) {
            mTrack = track;
            // From API 11, execute() runs tasks one after another, so the thread pool executor is
            // used there to keep this load from waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Void... params) {

            // Runs on the background thread; only options are built here, and the map calls happen
            // in onProgressUpdate.
            mMapObjects.setCurrentLocation(getLastKnownLocation());

            // Reihenfolge: erst den Track, dann die Medienpunkte,
            // dann das Template.

            // Geometrie des Tracks
            if (mTrack.getGeometry() != null) {

                // erzeuge einen Start-Marker
                MarkerOptions marker = mMapObjects.createStartMarker(mTrack);
                // The third value is null, so the marker is added without a TourOrPoi.
                publishProgress(UPDATE_MARKER, marker, null);

                // erzeuge die Geometrie
                PolylineOptions polyLine = mMapObjects.createGeometry(mTrack.getGeometry(), mTrack.getPolylineColor());
                // Sending the track as the last polyline makes onProgressUpdate move the camera to
                // the container's bounds.
                publishProgress(UPDATE_LAST_POLYLINE, polyLine);

                // Mediapoints (Sehenswürdigkeiten) darstellen
                ArrayList<GPXWaypoint> waypoints = mTrack.getGpxItems();
                if (waypoints != null) {
                    // The loop ends early when the task is cancelled.
                    for (int i = 0; (i < waypoints.size() && !isCancelled()); i++) {
                        GPXWaypoint wpt = waypoints.get(i);
                        marker = mMapObjects.createGpxMarker(wpt);
                        publishProgress(UPDATE_MARKER, marker, null);
                    }
                }
            }

            // Geometrietemplate (möglicher Track), ohne Medienpunkte
            if (mTrack.getGeometryTemplate() != null) {
                // The second argument is true only when the track has no geometry of its own.
                PolylineOptions polyLine = mMapObjects.createGeometryTemplate(mTrack.getGeometryTemplate(), mTrack.getGeometry() == null);

                if (mTrack.getGeometry() == null) {
                    // ohne Track: als letzte Polyline, Kamera auf Bounds
                    publishProgress(UPDATE_LAST_POLYLINE, polyLine);
                } else {
                    // mit Track: nur Polyline hinzufügen
                    publishProgress(UPDATE_POLYLINE, polyLine);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {

            // The first value is always one of the three Integer codes sent from doInBackground.
            int action = (Integer) values[0];

            switch (action) {

                case UPDATE_MARKER:
                    // Map objects are created here on the UI thread and then recorded in the
                    // container, so it can later remove them.
                    mMapObjects.addMarker(getMap().addMarker((MarkerOptions) values[1]), (TourOrPoi) values[2]);
                    break;

                case UPDATE_LAST_POLYLINE:
                    mMapObjects.addPolyline(getMap().addPolyline((PolylineOptions) values[1]));

                    // Bounds einstellen beim letzten Polyline des Tracks
                    if (mMapObjects.hasBounds()) {
                        // Uses 40 as the padding around the bounds and passes whether the track is
                        // saved offline.
                        getMap().animateCamera(
                                MapUpdateFactory.newLatLngBounds(mMapObjects.getBounds(), 40, mTrack.isSavedOffline()));
                    }
                    break;

                case UPDATE_POLYLINE:
                    mMapObjects.addPolyline(getMap().addPolyline((PolylineOptions) values[1]));
                    break;

                default:
                    break;

            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Not called for a cancelled task, so after cancellation the progress bar stays as it
            // was.
            mProgressBar.setVisibility(View.GONE);

            LatLng pos = mMapObjects.getFirstMarkerPosition();
            if (pos != null) {
                // Runs after the bounds animation was requested and moves the camera to zoom 15 on
                // the first marker, for example the start marker.
                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15.0F));
            }

        }
    }
}
