/*
 * Shows a camera view with mountain markers drawn over it, and swaps in a map fragment when the
 * device is held tilted steeply downward for longer than a timeout, swapping back when it is
 * raised again. Orientation sensor events redraw the overlay and drive the tilt switch. Touches
 * either select a marker, which opens the map on it, or drag the overlay. Location fixes that
 * carry an altitude update the altitude badge and load or refresh markers on an AsyncTask into
 * ARData and the map fragment. mBlockPitchSwitch starts set and is cleared only when a progress
 * dialog is dismissed or the back stack empties.
 */
package de.mirorix.ar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.utils.Log;

import java.util.List;

public class AugmentedReality extends SensorsActivity implements View.OnTouchListener, FragmentManager.OnBackStackChangedListener, DialogInterface.OnDismissListener {

  /**
   * Range bounds in kilometres: the fragment's slider maps progress 0..145 to MIN_ZOOM..MAX_ZOOM,
   * and getARRangeLimits multiplies them by 1000 to get metres.
   */
  public static final float MIN_ZOOM = 5f;
  public static final float MAX_ZOOM = 150f;

  public static boolean portrait = false;
  public static boolean useCollisionDetection = false;

  /**
   * Milliseconds a tilt must last without interruption before the view switches.
   */
  private static final int PITCH_TIMEOUT = 500;

  private static final String AR_FRAGMENT_TAG = "augmented_reality_fragment";
  private static final String MAP_FRAGMENT_TAG = "mountain_map_fragment";

  private MountainDataSource mMountainDatasource;

  private AugmentedRealityFragment mAugmentedRealityFragment;
  private MountainMapFragment mMapFragment;
  private ProgressDialog mProgressDialog;

  /**
   * Start times of the current downward and upward tilt; -1 means no tilt is being timed.
   */
  private long mPitchDownTimestamp = -1;
  private long mPitchUpTimestamp = -1;
  private boolean mShowingMap = false;
  /**
   * While set, tilting does not switch views. It covers the time until the first progress dialog
   * is dismissed, and the time a map opened by a marker tap stays on screen.
   */
  private boolean mBlockPitchSwitch = false;

  /**
   * A one-finger drag on the overlay that did not start on a marker; mFlingStart holds the raw
   * position of the last event handled.
   */
  private boolean mFlinging = false;
  private PointF mFlingStart = new PointF();

  private AsyncTask<Void, Void, Void> mMountainLoaderTask = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.augmented_reality_activity);

    // Tell Android not to turn the screen off
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Construct the augmented reality fragment and set touch listener
    mMapFragment = (MountainMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
    // The map fragment is only created here, not added; it is attached later by a replace
    // transaction.
    if (mMapFragment == null) {
      mMapFragment = new MountainMapFragment();
    }
    mAugmentedRealityFragment = (AugmentedRealityFragment) getSupportFragmentManager().findFragmentByTag(AR_FRAGMENT_TAG);
    // After a configuration change the fragment manager restores the tagged fragment, so a second
    // one is added only when none was found.
    if (mAugmentedRealityFragment == null) {
      mAugmentedRealityFragment = new AugmentedRealityFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.augmented_reality_fragmentcontainer, mAugmentedRealityFragment, AR_FRAGMENT_TAG).commit();
    }
    // The overlay view may not exist yet; the fragment keeps the listener and applies it in
    // onCreateView.
    mAugmentedRealityFragment.setOnTouchListener(this);

    setActionBarTitle("");
    hideActionBar();

    getSupportFragmentManager().addOnBackStackChangedListener(this);

    // Tilt switching stays off until onDismiss or onBackStackChanged clears this flag.
    mBlockPitchSwitch = true;
  }

  @Override
  public void onStart() {
    super.onStart();

    // If we have no mountain data source, show dialog prompting for a valid
    // GPS location first
    if (mMountainDatasource == null && LocationManagement.instance().isGpsProviderEnabled()
        && (mProgressDialog == null || !mProgressDialog.isShowing())) {
      // Cancelling the dialog ends the activity; dismissing it (including cancel) reaches
      // onDismiss, which enables tilt switching.
      mProgressDialog = ProgressDialog.show(this, "", getString(R.string._GPS_wird_abgefragt___), true, true, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });
      mProgressDialog.setOnDismissListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Log.e(this.getClass(), "Activity destroyed");

    // ARData is used through static calls, so its markers and settings are reset when this
    // activity goes.
    ARData.reset();
  }

  @Override
  public void onSensorChanged(SensorEvent evt) {
    super.onSensorChanged(evt);

    // Only these two sensors feed the orientation, so other sensor types neither redraw nor affect
    // the tilt switch.
    if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER || evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      if (mAugmentedRealityFragment != null && mAugmentedRealityFragment.getAugmentedView() != null) {
        mAugmentedRealityFragment.getAugmentedView().postInvalidate();
      }

      if (!mBlockPitchSwitch) {
        // Pitch at or below -70 degrees counts as tilted down. Example: the first such event at
        // t=1000 ms starts the timer, an event at t=1400 does nothing, and one at t=1501 opens the
        // map, because 1000+500 < 1501.
        if (!mShowingMap && Calculator.getPitch() <= -70f) {
          mPitchUpTimestamp = -1;
          if (mPitchDownTimestamp == -1) {
            mPitchDownTimestamp = System.currentTimeMillis();
          } else if (mPitchDownTimestamp + PITCH_TIMEOUT < System.currentTimeMillis()) {
            // A null title opens the map with no marker selected.
            mMapFragment.setSelectedMarkerTitle(null);
            // Adding to the back stack lets popBackStack below bring the overlay fragment back.
            getSupportFragmentManager().beginTransaction().replace(R.id.augmented_reality_fragmentcontainer, mMapFragment, MAP_FRAGMENT_TAG).addToBackStack(null).commit();
            mShowingMap = true;
            showActionBar();
          }
        } else if (mShowingMap && Calculator.getPitch() > -70f) {
          mPitchDownTimestamp = -1;
          if (mPitchUpTimestamp == -1) {
            mPitchUpTimestamp = System.currentTimeMillis();
          } else if (mPitchUpTimestamp + PITCH_TIMEOUT < System.currentTimeMillis()) {
            Log.e(this.getClass(), "replacing mapfragment");
            getSupportFragmentManager().popBackStack();
            mShowingMap = false;
            hideActionBar();
          }
        } else {
          mPitchDownTimestamp = -1;
          mPitchUpTimestamp = -1;
        }
      }
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent me) {
    if (me.getPointerCount() == 1) {
      // A touch down is first hit-tested against every marker; a hit opens the map and returns
      // false, otherwise a drag starts.
      if (!mFlinging && me.getAction() == MotionEvent.ACTION_DOWN) {
        // Pruefen, ob ein Marker angetroffen wurde
        for (ARMarker marker : ARData.getMarkers()) {
          if (marker.handleClick(me.getX(), me.getY())) {
            markerTouched(marker);
            return false;
          }
        }

        // Flinging starten
        mFlinging = true;
        mFlingStart.x = me.getRawX();
        mFlingStart.y = me.getRawY();

      } else if (mFlinging && me.getAction() == MotionEvent.ACTION_MOVE) {
        if (mAugmentedRealityFragment != null && mAugmentedRealityFragment.getAugmentedView() != null) {
          // Only the movement since the previous event is passed, then the start point moves on.
          // Example: down at x=100, move to 130 gives 30, a further move to 150 gives 20.
          mAugmentedRealityFragment.getAugmentedView().setTranslationOnActionUp(me.getRawX() - mFlingStart.x, me.getRawY() - mFlingStart.y);
          mFlingStart.x = me.getRawX();
          mFlingStart.y = me.getRawY();
        }

      } else if (mFlinging && me.getAction() == MotionEvent.ACTION_UP) {
        if (mAugmentedRealityFragment != null && mAugmentedRealityFragment.getAugmentedView() != null) {
          mAugmentedRealityFragment.getAugmentedView().setTranslationOnActionUp(me.getRawX() - mFlingStart.x, me.getRawY() - mFlingStart.y);
        }
        mFlinging = false;
      }
    }

    // While flinging the event is consumed without passing it to the super class
    return mFlinging || super.onTouchEvent(me);
  }

  @Override
  protected void useNewLocation(final Location location) {
    super.useNewLocation(location);

    // Fixes without altitude are ignored entirely, including for marker loading.
    if (location.hasAltitude()) {
      if (mAugmentedRealityFragment != null) {
        mAugmentedRealityFragment.setAltitudeString(Math.round(location.getAltitude())+" m");
      }

      // The first fix with altitude creates the data source and loads markers behind a progress
      // dialog; later fixes refresh markers without a dialog.
      if (mMountainDatasource == null) {
        mMountainDatasource = new MountainDataSource(this);

        // New synchronized block to avoid simultaneous accesses from main UI
        // thread and AsyncTask thread

        synchronized (mMountainDatasource) {

          // A load starts only when the data source asks for a refresh and no earlier loader task
          // is still pending or running.
          if (mMountainDatasource.shouldRefreshMarkers(location) && (mMountainLoaderTask == null || mMountainLoaderTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // Get the initial list of markers
            mMountainLoaderTask = new AsyncTask<Void, Void, Void>() {
              @Override
              protected void onPreExecute() {
                // If the GPS dialog is still showing it is kept instead of opening a second one;
                // either way its dismissal in onPostExecute clears mBlockPitchSwitch through
                // onDismiss.
                if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                  mProgressDialog = ProgressDialog.show(AugmentedReality.this, "", getString(R.string._Gipfel_werden_geladen_____), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                      finish();
                    }
                  });
                  mProgressDialog.setOnDismissListener(AugmentedReality.this);
                }
              };

              @Override
              protected Void doInBackground(Void... params) {
                // Runs on a background thread; the map fragment gets the same list that ARData
                // received.
                List<ARMarker> markers = mMountainDatasource.getMarkers();

                ARData.addMarkers(markers);
                mMapFragment.setMarkers(markers);

                return null;
              };

              @Override
              protected void onPostExecute(Void result) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                  // Dismissing can throw if the activity's window is already gone; the error is
                  // only printed.
                  try {
                    mProgressDialog.dismiss();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              };
            };

            // From API level 11 AsyncTask runs tasks one after another by default, so the thread
            // pool executor is chosen to let this one run in parallel.
            if(Build.VERSION.SDK_INT >= 11) {
              mMountainLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
              mMountainLoaderTask.execute();
            }

          } // if shouldRefresh markers
        }
      } else { // (mMountainDatasource != null)

        synchronized (mMountainDatasource) {
          if (mMountainDatasource.shouldRefreshMarkers(location) && (mMountainLoaderTask == null || mMountainLoaderTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // Replace the old markers with the refreshed ones
            mMountainLoaderTask = new AsyncTask<Void, Void, Void>() {
              @Override
              protected Void doInBackground(Void... params) {
                // The current list is taken before clearMarkers so it can be removed from ARData
                // once the new list has been fetched.
                List<ARMarker> oldmarkers = mMountainDatasource.getMarkers();
                mMountainDatasource.clearMarkers();
                List<ARMarker> newmarkers = mMountainDatasource.getMarkers();

                ARData.removeMarkers(oldmarkers);
                ARData.addMarkers(newmarkers);

                mMapFragment.setMarkers(newmarkers);

                return null;
              };
            };

            if(Build.VERSION.SDK_INT >= 11) {
              mMountainLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
              mMountainLoaderTask.execute();
            }
          } // if shouldRefresh markers
        }
      } // mMountainDatasource != null
    } // location.hasAltitude
  }

  protected void markerTouched(ARMarker marker) {
    // Blocking the tilt switch keeps the map open when the device is raised; onBackStackChanged
    // clears it when the back stack empties.
    mBlockPitchSwitch = true;
    mShowingMap = true;

    mMapFragment.setSelectedMarkerTitle(marker.getName());
    getSupportFragmentManager().beginTransaction().replace(R.id.augmented_reality_fragmentcontainer, mMapFragment, MAP_FRAGMENT_TAG).addToBackStack(null).commit();
    showActionBar();
  }

  /**
   * Computes the bottom limits for the augmented reality radius.
   *
   * @return float[2] L[0] is meters according to the first of six zoom steps, L[1] is meters according to the third of six zoom steps
   */
  public static float[] getARRangeLimits() {
    // Splits the range into six equal steps. With 5 and 150 km each step is 24.1667 km, so L[0] is
    // 29166.67 m and L[1] is 77500 m.
    float perStep = (MAX_ZOOM - MIN_ZOOM) / 6;
    float[] L = new float[2];
    L[0] = (MIN_ZOOM + 1 * perStep) * 1000;
    L[1] = (MIN_ZOOM + 3 * perStep) * 1000;
    return L;
  }

  @Override
  public void onBackStackChanged() {
    // An empty back stack means the overlay fragment is showing again, so the map-related state is
    // reset.
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      setActionBarTitle("");
      hideActionBar();
      mBlockPitchSwitch = false;
      mShowingMap = false;
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    mBlockPitchSwitch = false;
  }

  @Override
  public void onBackPressed() {
    // A map opened by a marker tap (switching blocked) is popped back to the overlay; in every
    // other case, including a map opened by tilting, Back ends the activity.
    if(mBlockPitchSwitch && getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStack();
    } else {
      finish();
    }
  }
}
