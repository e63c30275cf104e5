package de.mirorix.tools;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.ImageLoader;
import de.mirorix.utils.Log;
import de.mirorix.utils.OrientationUtils;
import de.mirorix.views.CameraPreview;

/**
 * This activity uses the {@link SlopeAngleIndicator} to determine the current slope angle of the device. The
 * measurement scale is displayed either over a background image or as a transparent layer over the
 * {@link CameraPreview} of the devices camera.
 */
public class SlopeAngleActivity extends ActionBarActivity implements View.OnClickListener, ISlopeAngleListener {

  private static final String CAMERA_PREVIEW_ACTIVE_STATE_OPTION = "cameraPreviewActive";

  private CameraAccess mCameraAccess;
  private FrameLayout mPreviewLayout;
  private CameraPreview mPreview;
  private SlopeAngleIndicator mSlopeAngleIndicator;

  private boolean mCameraPreviewActive;
  private ImageView mSwitchBackgroundButton;
  private SlopeAngleView mSlopeAngleView;

  private TextView mNoAcccuratenessView;
  private LinearLayout mNoAcccuratenessHolder;
  private RelativeLayout mView;

  private int mStatusBarHeight;
  private int mActionBarHeight;

  private DimensionUtils.DisplaySize mDisplay;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // From Honeycomb on, the overloaded onCreate receives an extra flag value; older versions use
    // the plain call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      super.onCreate(savedInstanceState, 9L);
    } else {
      super.onCreate(savedInstanceState);
    }
    setContentView(R.layout.slope_angle_activity);
    setActionBarTitle(R.string.Hangneigungsmesser);

    // Starts with the background image; a saved state may switch to the camera in
    // onRestoreInstanceState.
    mCameraPreviewActive = false;

    mStatusBarHeight = DimensionUtils.getStatusBarHeight(this);
    mActionBarHeight = DimensionUtils.getActionBarHeight(this);

    mDisplay = DimensionUtils.getDisplaySize(this);
    ImageView slopeAngleBackground = (ImageView) findViewById(R.id.slope_angle_background);
    ImageLoader.setFullscreenImage(this, slopeAngleBackground, R.drawable.tools_hangneigungsmesser);
    ImageView slopeAngleScale = (ImageView) findViewById(R.id.slope_angle_scale);
    // The scale is sized to 94% of the screen width in both dimensions, e.g. 480 px wide gives
    // 451.2 px.
    ImageLoader.setScaledImage(slopeAngleScale, R.drawable.gra_hangneigung, mDisplay.getScreenWidth() * 0.94f,
        mDisplay.getScreenWidth() * 0.94f);
    mSlopeAngleView = (SlopeAngleView) findViewById(R.id.slope_angle_view);
    mSlopeAngleView.setDisplay(mDisplay);

    mSwitchBackgroundButton = (ImageView) findViewById(R.id.btn_slope_switch_background);
    mSwitchBackgroundButton.setOnClickListener(this);

    mView = (RelativeLayout) findViewById(R.id.slope_angle_holder);
    mCameraAccess = new CameraAccess();
    mSlopeAngleIndicator = new SlopeAngleIndicator(this);

    mNoAcccuratenessHolder = (LinearLayout) findViewById(R.id.no_accurateness_holder);
    mNoAcccuratenessView = (TextView) findViewById(R.id.no_accurateness_text);
    // The warning text is limited to 60% of the screen width, e.g. 288 px on a 480 px screen.
    mNoAcccuratenessView.setWidth((int) (mDisplay.getScreenWidth() * 0.6f));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Persisted so the chosen view mode survives recreation.
    outState.putBoolean(CAMERA_PREVIEW_ACTIVE_STATE_OPTION, mCameraPreviewActive);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      mCameraPreviewActive = savedInstanceState.getBoolean(CAMERA_PREVIEW_ACTIVE_STATE_OPTION, false);
      // The camera is prepared only in onResume, which runs after this; until then this shows the
      // background-image state.
      updateViewState();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The camera is loaded before updateViewState, which needs its availability and the preview
    // view.
    prepareCamera();
    updateViewState();
    // Registering also starts the sensors; onPause removes the listener and stops them.
    mSlopeAngleIndicator.registerSlopeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    mSlopeAngleIndicator.removeSlopeListener(this);
    // Released on every pause so other apps can use the camera; onResume loads it again.
    releaseCamera();
  }

  @Override
  public void onClick(View v) {
    mCameraPreviewActive = !mCameraPreviewActive;
    updateViewState();
  }

  @Override
  public void onNewSlope(float slope) {
    // the offset of the displayed angle depends on the device default orientation
    float angle;
    if (OrientationUtils.getDeviceDefaultOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
      // Maps the slope range -180..180 onto 0..360; e.g. portrait slope 90 gives 90, landscape
      // slope -100 gives 370 and wraps to 10.
      angle = 180.0f - slope;
    } else {
      angle = 270.0f - slope;
    }
    // One subtraction suffices because the sum never exceeds 450; the result always lies in [0,
    // 360).
    if (angle >= 360.0f) angle -= 360.0f;

    mSlopeAngleView.setSlope(angle);
  }

  @Override
  public void onAccuratenessReached() {
    mNoAcccuratenessView.setVisibility(View.GONE);
  }

  @Override
  public void onAccuratenessLost() {
    mNoAcccuratenessView.setVisibility(View.VISIBLE);
  }

  /**
   * Loads and initializes the camera interface if a camera exists, removes the switch background button if no camera
   * exists.
   */
  private void prepareCamera() {
    mCameraAccess.loadCamera();
    if (mCameraAccess.isAvailable()) {
      mSwitchBackgroundButton.setVisibility(View.VISIBLE);

      // sets orientation of preview image to match with orientation of device
      int orientation = getResources().getConfiguration().orientation;
      mCameraAccess.setDisplayOrientation(orientation);

      // A new preview is created on each resume because the camera was released in onPause.
      mPreview = new CameraPreview(this, mCameraAccess.getCamera());
      mPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
    } else {
      Log.i(getClass(), "no camera available");
      mSwitchBackgroundButton.setVisibility(View.GONE);
    }
  }

  /**
   * Removes all views from camera preview layout and deallocates the Camera instance if there is a camera instance at
   * all.
   */
  private void releaseCamera() {
    if (mCameraAccess.isAvailable()) {
      mCameraAccess.releaseCamera();
      // The preview belongs to the released camera, so it is detached from the layout.
      mPreviewLayout.removeAllViews();
    }
  }

  /**
   * Hides or shows the camera layer view, depending on {@link #mCameraPreviewActive} and the global availability of an
   * camera.
   */
  private void updateViewState() {
    if (mCameraPreviewActive && mCameraAccess.isAvailable()) { // show camera
      // The camera mode hides the status bar and action bar so the preview fills the screen; the
      // margin and padding are zeroed to match.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      this.getSupportActionBar().hide();
      mSwitchBackgroundButton.setImageResource(R.drawable.btn_photo_off);
      mSlopeAngleView.setMarginTop(0);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        mView.setPadding(0, 0, 0, 0);
        mNoAcccuratenessHolder.setPadding(0, 0, 0, 0);
      }

      // Only one preview may be in the layout; the other branch and releaseCamera remove it.
      mPreviewLayout.addView(mPreview);
    } else { // show background image
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      this.getSupportActionBar().show();
      mSwitchBackgroundButton.setImageResource(R.drawable.btn_photo_on);
      // Keeps the slope view clear of the status bar and action bar shown in this mode.
      mSlopeAngleView.setMarginTop(mActionBarHeight + mStatusBarHeight);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // top padding shifts the content below the status bar and the action bar
        int padding = (mActionBarHeight / 2) + mStatusBarHeight;
        mView.setPadding(0, padding, 0, 0);
        mNoAcccuratenessHolder.setPadding(0, padding, 0, 0);
      }

      // Without a camera the preview layout was never looked up, so it must not be touched.
      if (mCameraAccess.isAvailable()) {
        mPreviewLayout.removeAllViews();
      }
    }
  }

}
