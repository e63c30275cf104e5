/*
 * Turns accelerometer and magnetometer readings into the rotation matrix the markers are projected
 * with. Each reading is smoothed, then SensorManager.getRotationMatrix combines them. The result
 * is remapped to the current screen rotation, turned from magnetic to true north by the
 * declination at the last location, and stored in ARData. The listeners are registered in onStart
 * and removed in onStop, so updates run only between the two calls.
 */
package de.mirorix.ar;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Surface;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.location.LocationManagement;

/**
 * Base of the augmented reality screen. While started it listens to accelerometer and
 * magnetometer and keeps the orientation of the screen in {@link ARData}, as a rotation matrix
 * from screen to world coordinates that points to true north. It also follows the user's
 * location, which subclasses get through {@link #useNewLocation(Location)}.
 */
public class SensorsActivity extends ActionBarActivity implements SensorEventListener,
		LocationManagement.OnNewLocationListener {

	/** Weight of a new reading in the low-pass filter that keeps the markers from shaking. */
	private static final float FILTER_WEIGHT = 0.15f;

	private SensorManager mSensorManager;

	private final float[] mGravity = new float[3];
	private final float[] mGeomagnetic = new float[3];
	/**
	 * False until each sensor's first reading arrives; the matrix is computed only once both
	 * exist.
	 */
	private boolean mHasGravity = false;
	private boolean mHasGeomagnetic = false;

	/**
	 * Reused buffers for the three stages: device axes, screen axes and true-north axes.
	 */
	private final float[] mDeviceRotation = new float[9];
	private final float[] mScreenRotation = new float[9];
	private final float[] mRotation = new float[9];

	/** Angle in degrees by which magnetic north lies east of true north here. */
	private float mDeclination = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reset on every start, so the filter takes the first reading as it is instead of blending
		// it with values from before the stop.
		mHasGravity = false;
		mHasGeomagnetic = false;
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);

		LocationManagement locationManagement = LocationManagement.instance();
		locationManagement.setOnNewLocationListener(this);
		locationManagement.enableAccurateTracking(this);
		// Starts from the last known position until a new fix arrives
		Location lastLocation = locationManagement.getLastKnownLocation();
		if (lastLocation != null) {
			useNewLocation(lastLocation);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSensorManager.unregisterListener(this);
		LocationManagement.instance().removeOnNewLocationListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent evt) {
		if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// filter reads the flag before it is set, which is what makes the first reading pass
			// unfiltered.
			filter(evt.values, mGravity, mHasGravity);
			mHasGravity = true;
		} else if (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			filter(evt.values, mGeomagnetic, mHasGeomagnetic);
			mHasGeomagnetic = true;
		} else {
			return;
		}

		// getRotationMatrix fails in free fall or when the field is along gravity
		if (!mHasGravity || !mHasGeomagnetic
				|| !SensorManager.getRotationMatrix(mDeviceRotation, null, mGravity, mGeomagnetic)) {
			return;
		}

		// Device axes to screen axes, as the screen is turned
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			SensorManager.remapCoordinateSystem(mDeviceRotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mScreenRotation);
			break;
		case Surface.ROTATION_180:
			SensorManager.remapCoordinateSystem(mDeviceRotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mScreenRotation);
			break;
		case Surface.ROTATION_270:
			SensorManager.remapCoordinateSystem(mDeviceRotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mScreenRotation);
			break;
		default:
			// At rotation 0 the screen and device axes coincide, so the matrix is copied as it is.
			System.arraycopy(mDeviceRotation, 0, mScreenRotation, 0, 9);
			break;
		}

		// Turns the world axes from magnetic to true north: a vector pointing to magnetic north
		// ends up at the bearing of the declination.
		double declination = Math.toRadians(mDeclination);
		float cos = (float) Math.cos(declination);
		float sin = (float) Math.sin(declination);
		// Rows 0 and 1 hold the east and north components of each screen axis, so each column is
		// rotated like a vector. With a declination of 3 degrees, (0, 1) becomes (0.052, 0.999).
		// Row 2, the up component, does not change.
		for (int column = 0; column < 3; column++) {
			float east = mScreenRotation[column];
			float north = mScreenRotation[3 + column];
			mRotation[column] = cos * east + sin * north;
			mRotation[3 + column] = -sin * east + cos * north;
			mRotation[6 + column] = mScreenRotation[6 + column];
		}
		// ARData copies the values, so mRotation can be reused on the next event.
		ARData.setRotationMatrix(mRotation);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// the readings are used whatever their accuracy
	}

	@Override
	public void onNewGPSLocation(Location location) {
		// GPS fixes also arrive through onNewNetworkLocation, where all fixes are handled
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		useNewLocation(location);
	}

	/**
	 * Makes the location the current one in {@link ARData} and takes the magnetic declination
	 * there. Subclasses call this first when they override it.
	 */
	protected void useNewLocation(Location location) {
		ARData.setCurrentLocation(location);
		GeomagneticField field = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
				(float) location.getAltitude(), System.currentTimeMillis());
		// The declination is positive east of true north, which is what the rotation in
		// onSensorChanged expects.
		mDeclination = field.getDeclination();
	}

	/**
	 * Low-pass filter: moves the kept values a little towards the new ones, or takes the new
	 * ones if there are none yet.
	 */
	private static void filter(float[] values, float[] kept, boolean hasKept) {
		for (int i = 0; i < 3; i++) {
			// The kept value moves FILTER_WEIGHT of the way towards the new one.
			kept[i] = hasKept ? kept[i] + FILTER_WEIGHT * (values[i] - kept[i]) : values[i];
		}
	}
}
