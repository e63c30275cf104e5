/*
 * Fragment that builds its layout in code: a camera preview, the AugmentedView overlay on top, a
 * bottom bar with a range slider and a kilometre label, and an altitude badge at the top right.
 * Slider progress p sets the range to MIN_ZOOM + p km and pushes the radius, the formatted label
 * and the progress into ARData. A touch listener or altitude text given before the view exists is
 * stored and applied in onCreateView.
 */
package de.mirorix.ar;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;

import java.text.DecimalFormat;

public class AugmentedRealityFragment extends SherlockFragment {

  private CameraSurface mCamScreen;
  private AugmentedView mAugmentedView;
  private LinearLayout mZoomLayout;
  /** declare text view to label it with the maximum distance as string. "xy km". */
  private TextView mRightLabel;
  /** declare text view to label it as "distance range". */
  private TextView mLeftLabel;

  private TextView mAltitudeTextView;

  /**
   * Formats the range with at most two decimal places.
   */
  private static final DecimalFormat FORMAT = new DecimalFormat("#.##");
  /**
   * Semi-transparent dark grey shared by the slider bar and the altitude badge.
   */
  private static final int ZOOMBAR_BACKGROUND_COLOR = Color.argb(125, 55, 55, 55);

  /** SeekBar to adjust the desired range to avoid unnecessary labeling. */
  private SeekBar mZoomBar;

  /** Field for the adjusted actual range. */
  private int currentZoom = -1;

  private String mAltitudeString;

  private View.OnTouchListener mOnTouchListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout root = new FrameLayout(getActivity());

    // Surfaceview of the hardware cam. this view is necessary to draw other
    // views above.
    mCamScreen = new CameraSurface(getActivity());
    root.addView(mCamScreen);

    // This view contains the overlay showing the mountain landmarks
    mAugmentedView = new AugmentedView(getActivity());
    // Applies the listener that setOnTouchListener stored before the view was built.
    if (mOnTouchListener != null) {
      mAugmentedView.setOnTouchListener(mOnTouchListener);
    }
    ViewGroup.LayoutParams augLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    root.addView(mAugmentedView, augLayout);

    // This layout is required for the zoombar
    mZoomLayout = new LinearLayout(getActivity());
    // With a weight sum of 100 the two labels take 10 each and the slider 80.
    mZoomLayout.setWeightSum(100);
    mZoomLayout.setOrientation(LinearLayout.HORIZONTAL);
    mZoomLayout.setPadding(5, 5, 5, 5);
    mZoomLayout.setBackgroundColor(ZOOMBAR_BACKGROUND_COLOR);

    // initialize the visual representation of the label of the seekbar "Max.
    // distance".
    // and place it in its layout.
    mLeftLabel = new TextView(getActivity());
    mLeftLabel.setText(R.string.Sichtweite);
    mLeftLabel.setTextColor(Color.WHITE);
    mLeftLabel.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params1.gravity = Gravity.CENTER;
    params1.weight = 10;
    mZoomLayout.addView(mLeftLabel, params1);

    // Initialize seekbar and associate a listener to perform the re-labeling
    // and other tasks, if the seekbar is moved.
    mZoomBar = new SeekBar(getActivity());
    // 145 is MAX_ZOOM minus MIN_ZOOM, so full progress gives 150 km.
    mZoomBar.setMax(145);
    mZoomBar.setProgress(mZoomBar.getMax());
    mZoomBar.setOnSeekBarChangeListener(myZoomBarOnSeekBarChangeListener);
    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params2.gravity = Gravity.CENTER;
    params2.weight = 80;
    mZoomLayout.addView(mZoomBar, params2);

    // Initialize the visual representation of the actual distance range as
    // label in
    // kilometers.
    mRightLabel = new TextView(getActivity());
    mRightLabel.setTextColor(Color.WHITE);
    mRightLabel.setText(FORMAT.format(calcZoomLevel()) + " km");
    mRightLabel.setGravity(Gravity.CENTER);
    mZoomLayout.addView(mRightLabel, params1);

    android.widget.FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    root.addView(mZoomLayout, layoutParams);

    mAltitudeTextView = new TextView(getActivity());
    if(mAltitudeString != null) {
      mAltitudeTextView.setText(mAltitudeString);
    }
    mAltitudeTextView.setTextColor(Color.WHITE);
    mAltitudeTextView.setGravity(Gravity.CENTER);
    layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT);
    layoutParams.setMargins(0, 20, 0, 0);
    mAltitudeTextView.setPadding(10, 5, 30, 5);

    // Corner radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
    // only the left corners are rounded, by 15 pixels.
    float[] radii = new float[] {15,15,0,0,0,0,15,15};
    ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
    background.getPaint().setColor(ZOOMBAR_BACKGROUND_COLOR);
    mAltitudeTextView.setBackgroundDrawable(background);
    mAltitudeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mountain_altitude, 0, 0, 0);
    mAltitudeTextView.setCompoundDrawablePadding(10);
    root.addView(mAltitudeTextView, layoutParams);

    return root;
  }

  @Override
  public void onResume() {
    // The first resume starts at the full range; later resumes restore the last slider position.
    if (currentZoom == -1) {
      currentZoom = mZoomBar.getMax();
    }
    mZoomBar.setProgress(currentZoom);
    updateDataOnZoom();
    super.onResume();
  }

  private float calcZoomLevel() {
    int myZoomLevel = mZoomBar.getProgress();
    float myout = AugmentedReality.MIN_ZOOM + myZoomLevel;
    // Progress is never negative, so this clamp only matters at 0. Example: progress 0 gives 5 km,
    // progress 145 gives 150 km.
    if ((myout) <= AugmentedReality.MIN_ZOOM) {
      myout = AugmentedReality.MIN_ZOOM;
    }
    return myout;
  }

  /**
   * Keeps the label and the ARData radius, label and progress in step with the slider; called on
   * resume and on every slider change.
   */
  private void updateDataOnZoom() {
    float zoomLevel = calcZoomLevel();
    mRightLabel.setText(FORMAT.format(zoomLevel) + " km");
    ARData.setRadius(zoomLevel);
    ARData.setZoomLevel(FORMAT.format(zoomLevel));
    ARData.setZoomProgress(mZoomBar.getProgress());
  }

  private SeekBar.OnSeekBarChangeListener myZoomBarOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
      // Remembered so onResume can restore the position.
      currentZoom = progress;
      updateDataOnZoom();
      mCamScreen.invalidate();
    }

    public void onStartTrackingTouch(final SeekBar seekBar) {
      // nothing
    }

    public void onStopTrackingTouch(final SeekBar seekBar) {
      updateDataOnZoom();
      mCamScreen.invalidate();
    }
  };

  public void setOnTouchListener(View.OnTouchListener onTouchListener) {
    mOnTouchListener = onTouchListener;

  }

  public AugmentedView getAugmentedView() {
    return mAugmentedView;
  }

  /**
   * The text is kept if the view is not built yet; onCreateView shows it then.
   */
  public void setAltitudeString(String altitudeString) {
    mAltitudeString = altitudeString;
    if(mAltitudeTextView != null) {
      mAltitudeTextView.setText(mAltitudeString);
    }
  }
}
