package de.mirorix.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * Implements a {@link SensorEventListener} to receive information about current slope angle. Handles the reception of
 * the accelerometer to determine the degree of slope in a two-dimensional coordinate system and of the orientation
 * sensor to warn the user when the device is held in a position where the measurement is inaccurate, that is when
 * both pitch and roll are within 30° of lying flat.
 */
public class SlopeAngleIndicator implements SensorEventListener {

  private SensorManager mSensorManager;

  /** filter coefficient for the gravity */
  private final float ALPHA = 0.8f;
  /**
   * Filtered gravity components; they start at 0 and approach the true values over several events.
   */
  float mAccelerationX;
  float mAccelerationY;
  /** current pitch rotation in degrees */
  float mPitchX;
  /** current roll rotation in degrees */
  float mRollY;
  /** minimum angle for accurate measurement */
  private final int MINIMUM_ANGLE = 30;

  /**
   * Last computed slope in degrees, passed to every listener.
   */
  private float mCurrentSlope;

  private ArrayList<ISlopeAngleListener> mListeners;

  public SlopeAngleIndicator(Context context) {
    mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    mCurrentSlope = 0.0f;
    mListeners = new ArrayList<ISlopeAngleListener>();
  }

  /**
   * Adds a new listener to the array list if not already in it. Activates sensors when a listener was added.
   * 
   * @param listener The new listener to be added.
   */
  public void registerSlopeListener(ISlopeAngleListener listener) {
    // Duplicates are skipped so a listener gets each event once.
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
    // Registering again while active only re-registers the same sensors.
    activate();
  }

  /**
   * Removes a listener from the array list if it is in it. Deactivates the sensors.
   * 
   * @param listener The listener to be removed.
   */
  public void removeSlopeListener(ISlopeAngleListener listener) {
    if (mListeners.contains(listener)) {
      mListeners.remove(listener);
    }
    // Sensors stop even if other listeners remain.
    deactivate();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // unimplemented
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        // Isolate the force of gravity with the low-pass filter.
          mAccelerationX = ALPHA * mAccelerationX + (1- ALPHA) * event.values[0];
          mAccelerationY = ALPHA * mAccelerationY + (1- ALPHA) * event.values[1];
          determineSlope();
        break;
      case Sensor.TYPE_ORIENTATION:
        mPitchX = event.values[1];
        mRollY = event.values[2];
        determineAccurateness();
        break;
    }
  }

  /**
   * Determines the current slope angle of the device using the two filtered acceleration values, to handle the whole
   * 360° of slope angle.
   */
  private void determineSlope() {
    double slopeInRadian = 0;
    if (mAccelerationX != 0) {
      // The offset of ±π extends atan to all quadrants; e.g. x = -1, y = 1 gives -45° + 180° =
      // 135°.
      slopeInRadian = Math.atan(mAccelerationY / mAccelerationX) + (mAccelerationX > 0 ? 0 : //
          (mAccelerationY < 0 ? -Math.PI : Math.PI)); //  quadrant I/IV : quadrant II/III
    } else {
      // With x exactly 0, atan would divide by zero, so the result is set directly; both values 0
      // give 0.
      slopeInRadian = mAccelerationY == 0 ? 0 : mAccelerationY > 0 ? Math.PI / 2 : -Math.PI / 2;
    }
    mCurrentSlope = (float) Math.toDegrees(slopeInRadian);

    notifyOnNewSlope();
  }

  /**
   * Determines if the devices rotation is accurate, that is if pitch or roll rotation lies between 30° and 150° in
   * either direction.
   */
  private void determineAccurateness() {
    // A value counts as invalid near flat, below 30° or above 150° in either direction.
    boolean xInvalid = Math.abs(mRollY) < 30 || Math.abs(mRollY) > 150;
    boolean yInvalid = Math.abs(mPitchX) < 30 || Math.abs(mPitchX) > 150;
    // Accurate as soon as either pitch or roll is valid, e.g. roll 10° and pitch 45° is accurate.
    if (!(xInvalid && yInvalid)) {
      notifyOnAccuratenessReached();
    } else {
      notifyOnAccuratenessLost();
    }
  }

  /**
   * Registers listener to the accelerometer and to the orientation sensor with the delay
   * <code>SENSOR_DELAY_UI</code>.
   */
  private void activate() {
    // Both sensors use the UI delay so updates match the display rate.
    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
        SensorManager.SENSOR_DELAY_UI);
    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        SensorManager.SENSOR_DELAY_UI);
  }

  /**
   * Unregisters listener for both sensors.
   */
  private void deactivate() {
    // Unregisters this listener from every sensor at once.
    mSensorManager.unregisterListener(this);
  }

  private void notifyOnNewSlope() {
    for (ISlopeAngleListener listener : mListeners) {
      listener.onNewSlope(mCurrentSlope);
    }
  }

  private void notifyOnAccuratenessLost() {
    for (ISlopeAngleListener listener : mListeners) {
      listener.onAccuratenessLost();
    }
  }

  private void notifyOnAccuratenessReached() {
    for (ISlopeAngleListener listener : mListeners) {
      listener.onAccuratenessReached();
    }
  }
}
