/*
 * Runs the turn-by-turn guidance screen. On first creation it builds a retained backend fragment
 * from the "guidanceinput" intent bundle and a map fragment added under a tag. The backend calls
 * back through IRouteGuidanceListener to draw the route, crossing markers, nearest leg, beeline
 * and own-location marker, and to fill the direction and distance views. Map overlays are kept in
 * fields so later updates move them in place. onStop removes the position-dependent overlays,
 * onDestroy removes route and markers, and onResume asks the backend to redraw everything. Tapping
 * the summary panel cycles SummaryMode and re-renders the last GuidanceState in the new mode.
 */
package de.mirorix.routeguidance;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.utils.Log;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteGuidanceActivity extends ActionBarActivity implements BaseMapFragment.MapFragmentContainerHolder, IRouteGuidanceListener
{
    /**
     * Saved in onSaveInstanceState as the enum name and turned back into a SummaryMode with
     * valueOf on restore.
     */
    private static final String SUMMARY_MODE_KEY = "summarymode";
    /**
     * The same tag is used when adding the map fragment and in getMapFragment, so the two must
     * stay equal or every map lookup returns null.
     */
    private static final String BASEMAP_TAG = "basemap";

    private LinearLayout mSummaryLayout;
    private TextView mSummaryDistance;
    private TextView mSummaryDistanceDescription;
    private TextView mSummaryDuration;
    private TextView mSummaryDurationDescription;

    private SummaryMode mSummaryMode;
    /**
     * Last state pushed by the backend, kept so a summary mode change can re-render at once
     * instead of waiting for the next position update; null until the first applyGuidanceState.
     */
    private GuidanceState mGuidanceState;
    private ImageView mDirectionImage;
    private TextView mMetersToNextTurn;
    private TextView mUnitOfMetersToNextTurn;
    private LinearLayout mNextDirectionLayout;
    private ImageView mNextDirectionImage;
    private TextView mMetersToTurnAfterNext;
    /**
     * Overlays are held so the draw methods can update or remove them instead of adding duplicates
     * on every position fix.
     */
    private Polyline mGeometryPolyline;
    private Polyline mLegPolyline;
    private Marker mMyLocation;
    private Polyline mBeelinePolyline;
    private List<Marker> mMarkers;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle instanceState)
    {
        super.onCreate(instanceState);
        setContentView(R.layout.route_guidance_activity);

        // Guidance is read while walking, so the screen must not time out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mMarkers = new ArrayList<>();
        mDirectionImage = (ImageView) findViewById(R.id.directionImage);
        mMetersToNextTurn = (TextView) findViewById(R.id.metersToNextTurn);
        mUnitOfMetersToNextTurn = (TextView) findViewById(R.id.unitOfMetersToNextTurn);
        mNextDirectionLayout = (LinearLayout) findViewById(R.id.nextDirectionLayout);
        mNextDirectionImage = (ImageView) findViewById(R.id.nextDirectionImage);
        mMetersToTurnAfterNext = (TextView) findViewById(R.id.metersToTurnAfterNext);

        mSummaryLayout = (LinearLayout) findViewById(R.id.routeguidance_summary_layout);
        mSummaryDistance = (TextView) findViewById(R.id.routeguidance_summary_distance);
        mSummaryDistanceDescription = (TextView) findViewById(R.id.routeguidance_summary_distance_description);
        mSummaryDuration = (TextView) findViewById(R.id.routeguidance_summary_duration);
        mSummaryDurationDescription = (TextView) findViewById(R.id.routeguidance_summary_duration_description);

        // Only on first creation. On recreation the fragment manager restores the map fragment and
        // the retained backend, and adding them again would create duplicates.
        if (instanceState == null)
        {
            RouteGuidanceBackendFragment backend = new RouteGuidanceBackendFragment();
            Bundle inputArguments = getIntent().getBundleExtra("guidanceinput");
            // The input is parsed here only to read the offline flag; the backend receives the raw
            // bundle and parses it itself in prepareGuidance.
            GuidanceInput input = GuidanceInput.loadFromBundle(inputArguments);
            backend.setArguments(inputArguments);
            addFragment(backend);

            Bundle args = new Bundle();
            args.putBoolean("hide_position", true);
            args.putBoolean("offline_mode", input.isSavedOffline());
            // The tracking mode is passed as the enum name string.
            args.putString("tracking_mode", BaseMapFragment.LocationTrackingMode.ROUTE_GUIDANCE.name());
            args.putBoolean("hide_content_panel", true);

            BaseMapFragment mapFragment = new BaseMapFragment();
            mapFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.baseMapFragmentContainer, mapFragment, BASEMAP_TAG).commit();
        }

        // Default mode for a fresh start; onRestoreInstanceState runs after onCreate and
        // overwrites it with the saved mode.
        mSummaryMode = SummaryMode.ALL;
        updateSummary();

        mSummaryLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cycles ALL to PAST to REMAINING and back to ALL.
                mSummaryMode = mSummaryMode.getNext();
                updateSummary();
                // Re-applies the cached state so the numbers match the new labels; skipped before
                // the backend has sent any state.
                if (mGuidanceState != null)
                    applyGuidanceState(mGuidanceState);
            }
        });

        String title = getIntent().getStringExtra("headerText");
        if (title == null)
            title = getString(R.string.A_nach_B);
        setActionBarTitle(title);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Polls until the map exists, so calling it before the map fragment is ready is fine.
        forceMyLocationToBeOnTop();
        // The dialog field starts empty in a new activity instance, so a still-running route
        // initialisation must show the dialog again here.
        showProgress(getBackend().isInProgress());
        // Redraws the overlays that onStop removed, or that belonged to a previous activity
        // instance.
        getBackend().refreshMap();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString(SUMMARY_MODE_KEY, mSummaryMode.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mSummaryMode = SummaryMode.valueOf(savedInstanceState.getString(SUMMARY_MODE_KEY));
        updateSummary();
        // Same re-render as in the summary click handler, so the restored mode shows the right
        // values.
        if (mGuidanceState != null)
            applyGuidanceState(mGuidanceState);
    }


    @Override
    protected void onStop()
    {
        // Only overlays that change with the position are removed here; the route and crossing
        // markers stay until onDestroy, and onResume's refreshMap redraws all of them.
        clearBeelinePolyline();
        clearMyLocation();
        clearLegPolyline();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        clearGeometryPolyline();
        clearMarkers();
        clearProgressDialog();
        Log.e(getClass(), "onDestroy() removed polyline and circles");

        super.onDestroy();
    }

    /**
     * The backend checks this before any draw call, because the draw methods use getMap() without
     * a null check.
     */
    public boolean mapAvailable()
    {
        return getMap() != null;
    }

    /**
     * The dialog is created once and reused while set. Cancelling it finishes the activity, so the
     * user leaves guidance instead of waiting for the route.
     */
    public void showProgress(boolean value)
    {
        if (value)
        {
            if (mProgressDialog == null)
            {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string._Ihre_Route_wir_berechnet___));
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        finish();
                    }
                });
            }

            // Both onResume and the backend can ask for the dialog, so show is skipped when it is
            // already visible.
            if (!mProgressDialog.isShowing())
                mProgressDialog.show();
        }
        else
            clearProgressDialog();
    }

    /**
     * Replaces any earlier route polyline; needs the map to be available.
     */
    public void drawRoute(PolylineOptions route)
    {
        clearGeometryPolyline();
        mGeometryPolyline = getMap().addPolyline(route);
    }

    /**
     * A null list leaves the current markers in place; a non-null list replaces all of them, and
     * an empty list just clears them.
     */
    public void drawCrossings(ArrayList<MarkerOptions> crossings)
    {
        if (crossings != null)
        {
            clearMarkers();

            for (MarkerOptions options : crossings)
            {
                mMarkers.add(getMap().addMarker(options));
            }
        }
    }

    /**
     * Follows the same pattern as drawLeg. An existing line only gets the new points and keeps its
     * other options; null removes the line.
     */
    public void drawBeeline(PolylineOptions beeline)
    {
        if (beeline != null)
        {
            if (mBeelinePolyline != null)
                mBeelinePolyline.setPoints(beeline.getPoints());
            else
            {
                clearBeelinePolyline();
                mBeelinePolyline = getMap().addPolyline(beeline);
            }
        }
        else
            clearBeelinePolyline();
    }

    /**
     * Reuses the existing marker by copying position, icon and rotation, so only the first call
     * adds a marker. Null removes it.
     */
    public void drawMyLocation(MarkerOptions myLocation)
    {
        if (myLocation != null)
        {
            if (mMyLocation != null)
            {
                mMyLocation.setPosition(myLocation.getPosition());
                mMyLocation.setIcon(myLocation.getIcon());
                mMyLocation.setRotation(myLocation.getRotation());
            }
            else
                mMyLocation = getMap().addMarker(myLocation);

            // The camera follows the position on every update, using the marker's position, which
            // is set in both branches.
            getMap().animateCamera(CameraUpdateFactory.newLatLng(mMyLocation.getPosition()));
            // Reopens the (empty) info window after each update, matching the click listeners set
            // in forceMyLocationToBeOnTop.
            mMyLocation.showInfoWindow();
        }
        else
            clearMyLocation();
    }

    /**
     * A new leg on an existing polyline only swaps the points; null removes the leg polyline.
     */
    public void drawLeg(PolylineOptions leg)
    {
        if (leg != null)
        {
            if (mLegPolyline != null)
                mLegPolyline.setPoints(leg.getPoints());
            else
            {
                clearLegPolyline();
                mLegPolyline = getMap().addPolyline(leg);
            }
        }
        else
            clearLegPolyline();
    }

    public void applyNoGpsWarning()
    {
        // The Handler binds to the calling thread's looper. The runnable runs at once and re-posts
        // itself every 500 ms while the direction view is still null.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (mDirectionImage != null)
                {
                    mDirectionImage.setImageResource(R.drawable.routeguidance_warning);
                    // Hides the distance number and reuses the unit view for the warning text.
                    // applyDistance makes the number visible again.
                    mMetersToNextTurn.setVisibility(View.GONE);
                    mUnitOfMetersToNextTurn.setText(R.string.Kein_GPS_Signal);
                    mNextDirectionLayout.setVisibility(View.GONE);
                    // The handler is new for each call, so this cancels only this warning's
                    // pending retries.
                    handler.removeCallbacksAndMessages(null);
                }
                else
                    handler.postDelayed(this, 500);
            }
        };
        handler.postDelayed(runnable, 0);
    }

    /**
     * Uses the same retry loop as applyNoGpsWarning; distance must be non-null because the
     * runnable dereferences it.
     */
    public void applyLeavedRouteWarning(final UnitUtils.IValueWithUnit distance)
    {
        final Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (mDirectionImage != null)
                {
                    mDirectionImage.setImageResource(R.drawable.routeguidance_warning);
                    mMetersToNextTurn.setVisibility(View.GONE);
                    mUnitOfMetersToNextTurn.setText(R.string.nicht_auf_der_Route);
                    // The after-next row is reused to show the distance back to the route, with
                    // its icon hidden. applyNextDirection shows the icon again.
                    mNextDirectionLayout.setVisibility(View.VISIBLE);
                    mMetersToTurnAfterNext.setText(distance.getValueWithUnit());
                    mNextDirectionImage.setVisibility(View.GONE);
                    handler.removeCallbacksAndMessages(null);
                }
                else
                    handler.postDelayed(this, 500);
            }
        };
        handler.postDelayed(runnable, 0);
    }

    /**
     * A null distance leaves the previous values shown. Making the number visible undoes the
     * hiding done by the warnings.
     */
    public void applyDistance(UnitUtils.IValueWithUnit distance)
    {
        if (mMetersToNextTurn != null && distance != null)
        {
            mMetersToNextTurn.setVisibility(View.VISIBLE);
            mMetersToNextTurn.setText(distance.getValue());
            mUnitOfMetersToNextTurn.setText(distance.getUnit());
        }
    }

    /**
     * A null distance means there is no crossing after the next one, so the whole row is hidden.
     */
    public void applyNextDistance(UnitUtils.IValueWithUnit distance)
    {
        if (mMetersToTurnAfterNext != null)
        {
            if (distance != null)
            {
                mNextDirectionLayout.setVisibility(View.VISIBLE);
                mMetersToTurnAfterNext.setText(distance.getValueWithUnit());
            }
            else
                mNextDirectionLayout.setVisibility(View.GONE);
        }
    }

    public void applyDirection(Direction direction)
    {
        // A null direction keeps whatever image is currently shown.
        if (mDirectionImage != null && direction != null)
            mDirectionImage.setImageResource(direction.getDrawableResId());
    }

    public void applyNextDirection(Direction direction)
    {
        if (mNextDirectionImage != null && direction != null)
        {
            // The icon must be made visible again, because applyLeavedRouteWarning hides it.
            mNextDirectionImage.setVisibility(View.VISIBLE);
            mNextDirectionImage.setImageResource(direction.getDrawableResId());
        }
    }

    /**
     * Caches the state for later mode changes. state is dereferenced, so it must not be null, and
     * the texts are computed for the current summary mode.
     */
    public void applyGuidanceState(GuidanceState state)
    {
        mGuidanceState = state;
        if (mSummaryMode != null)
        {
            mSummaryDistance.setText(state.getSummaryDistance(mSummaryMode));
            mSummaryDuration.setText(state.getSummaryTime(mSummaryMode));
        }
    }

    @Override
    public void onFragmentFullscreenToggled(boolean fullscreenEnabled)
    {
        if (fullscreenEnabled)
            hideActionBar();
        else
            showActionBar();
    }

    @Override
    public void onCompassToggled(boolean enabled)
    {
        // Compass on hides the action bar. Compass off leaves fullscreen if the map is in it,
        // otherwise it brings the bar back.
        if (enabled)
            hideActionBar();
        else
        {
            if (getMapFragment().isFullscreenEnabled())
                getMapFragment().toggleFullscreen();
            else
                showActionBar();
        }
    }

    @Override
    public void onSelectedLayerChanged()
    {
        // Nothing to do
    }

    /**
     * Changes only the labels; the matching values come from applyGuidanceState.
     */
    private void updateSummary()
    {
        switch (mSummaryMode)
        {
            case ALL:
                mSummaryDistanceDescription.setText(R.string.Streckenlaenge);
                mSummaryDurationDescription.setText(R.string.Gesamtdauer);
                break;
            case PAST:
                mSummaryDistanceDescription.setText(R.string.Zurueckgelegt);
                mSummaryDurationDescription.setText(R.string.Zeit);
                break;
            case REMAINING:
                mSummaryDistanceDescription.setText(R.string.Verbleibend);
                mSummaryDurationDescription.setText(R.string.Zeit);
                break;

        }
    }

    /**
     * The clear methods remove their overlay from the map and null the field, so the next draw
     * call adds a fresh one. Calling them twice is harmless.
     */
    private void clearGeometryPolyline()
    {
        if (mGeometryPolyline != null)
        {
            mGeometryPolyline.remove();
            mGeometryPolyline = null;
        }
    }

    private void clearBeelinePolyline()
    {
        if (mBeelinePolyline != null)
        {
            mBeelinePolyline.remove();
            mBeelinePolyline = null;
        }
    }

    private void clearMyLocation()
    {
        if (mMyLocation != null)
        {
            mMyLocation.remove();
            mMyLocation = null;
        }
    }

    private void clearLegPolyline()
    {
        if (mLegPolyline != null)
        {
            mLegPolyline.remove();
            mLegPolyline = null;
        }
    }

    /**
     * Removes every marker from the map but keeps the list object for the next drawCrossings.
     */
    private void clearMarkers()
    {
        if (mMarkers != null)
        {
            for (Marker marker : mMarkers)
                marker.remove();
            mMarkers.clear();
        }
    }

    /**
     * Dismissing and dropping the dialog means the next showProgress(true) builds a new one.
     */
    private void clearProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Returns null while the map fragment is not added or its map is not ready yet.
     */
    private GoogleMap getMap()
    {
        return getMapFragment() != null ? getMapFragment().getMap() : null;
    }

    private BaseMapFragment getMapFragment()
    {
        return (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASEMAP_TAG);
    }

    private RouteGuidanceBackendFragment getBackend()
    {
        return getFragment(RouteGuidanceBackendFragment.class);
    }

    /**
     * Waits until the map is available, then makes every marker or map click show the info window
     * of the own location marker (with an empty info window).
     */
    private void forceMyLocationToBeOnTop()
    {
        final Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Retries every 500 ms until the map exists. The listeners read the field
                // mMyLocation when a click happens, so they still work after the marker is
                // replaced.
                if (getMap() != null)
                {
                    getMap().setInfoWindowAdapter(new EmptyWindowAdapter(RouteGuidanceActivity.this));
                    getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                    {
                        @Override
                        public boolean onMarkerClick(Marker marker)
                        {
                            if (mMyLocation != null)
                                mMyLocation.showInfoWindow();
                            // Returning true consumes the click, so the default handling for the
                            // tapped marker does not run and only the own-location window reopens.
                            return true;
                        }
                    });
                    getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener()
                    {
                        @Override
                        public void onMapClick(LatLng latLng)
                        {
                            if (mMyLocation != null)
                                mMyLocation.showInfoWindow();
                        }
                    });
                }
                else
                    handler.postDelayed(this, 500);
            }
        };
        handler.postDelayed(runnable, 0);
    }

    /**
     * Used for every marker, so no info window has any visible content. getInfoContents is only
     * asked when getInfoWindow returns null, which never happens here.
     */
    private class EmptyWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private SherlockFragmentActivity activity = null;

        public EmptyWindowAdapter(SherlockFragmentActivity hostActivity)
        {
            activity = hostActivity;
        }

        @Override
        public View getInfoWindow(Marker marker)
        {
            // Inflates a new zero-size view with no parent on each call.
            return activity.getLayoutInflater().inflate(R.layout.zero_dimension_layout, null);
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            return null;
        }
    }
}
