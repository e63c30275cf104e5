/*
 * Switches the camera torch from ambient light readings. start registers this object as a
 * light-sensor listener only when the front light preference reads AUTO and the device has a light
 * sensor. onSensorChanged then turns the torch on or off through the CameraManager passed to
 * start, and stop unregisters the listener and drops that reference.
 */
package de.mirorix.qrcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

final class AmbientLightManager implements SensorEventListener {

    /**
     * The torch goes on at or below this level and off at or above BRIGHT_ENOUGH_LUX. Readings
     * between the two leave it unchanged, so it does not flicker around a single threshold.
     */
    private static final float TOO_DARK_LUX = 90.0f;
    private static final float BRIGHT_ENOUGH_LUX = 225.0f;

    private final Context context;
    private CameraManager cameraManager;
    private Sensor lightSensor;

    AmbientLightManager(Context context) {
        this.context = context;
    }

    void start(CameraManager cameraManager) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (FrontLightMode.readPref(sharedPrefs) == FrontLightMode.AUTO) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            // With no sensor, lightSensor stays null, which also makes a later stop do nothing.
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                this.cameraManager = cameraManager;
            }
        }
    }

    void stop() {
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            cameraManager = null;
            lightSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float ambientLightLux = sensorEvent.values[0];
        if (ambientLightLux <= TOO_DARK_LUX) {
            cameraManager.setTorch(true);
        } else if (ambientLightLux >= BRIGHT_ENOUGH_LUX) {
            cameraManager.setTorch(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }
}
