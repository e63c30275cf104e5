package de.mirorix.tools;

import android.location.Location;

import de.mirorix.location.LocationManagement;

import java.util.ArrayList;

/**
 * The AltimeterTask calculates the current altitude
 * with the help of the LocationManagement
 */
public class AltimeterTask implements LocationManagement.OnNewLocationListener {

    // Used when no valid altitude is available
    public static final long INVALID_ALTITUDE = -12000;
    /**
     * Assigned in setUp; getLastAltitude and registerAltitudeListener need setUp to have run
     * first.
     */
    private LocationManagement mLocationManager;
    private ArrayList<IAltitudeListener> mListeners;

    /**
     * Holds the latest GPS altitude in whole metres, or INVALID_ALTITUDE after accurate tracking
     * could not be enabled.
     */
    private long mCurrentAltitudeValue = INVALID_ALTITUDE;

    /**
     * Creates a AltimeterTask
     */
    public AltimeterTask() {
        mListeners = new ArrayList<IAltitudeListener>();
    }

    /**
     * Set up AltimeterTask to be started
     */
    public void setUp() {
        mLocationManager = LocationManagement.instance();
        mLocationManager.setOnNewLocationListener(this);
    }

    /**
     * Tear down AltimeterTask
     */
    public void tearDown() {
        mListeners.clear();
        mLocationManager.disableAccurateTracking(this);
        mLocationManager.removeOnNewLocationListener(this);
    }

    /**
     * Registers a listener. The listener will be notified about new altitude values
     * @param listener Listener
     */
    public void registerAltitudeListener(IAltitudeListener listener) {
        // Duplicate registrations are ignored, so each listener is notified at most once per
        // event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }

        // Tracking is requested on every registration, even when the listener was already present.
        triggerLocationListening();
    }

    /**
     * Removes a listener. The listener will be removed from the notification list
     * @param listener Listener
     */
    public void removeAltitudeListener(IAltitudeListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Reads the altitude of the last known GPS position of the LocationManagement
     *
     * @return the last altitude value or INVALID_ALTITUDE if none is known
     */
    public long getLastAltitude() {
        Location lastLocation = mLocationManager.getLastKnownGpsLocation();

        return lastLocation != null && lastLocation.hasAltitude() ? getAltitudeFromLocation(lastLocation) : INVALID_ALTITUDE;
    }

    // Triggered from LocationManager
    @Override
    public void onNewGPSLocation(Location location) {
        // Without an altitude, listeners hear onNoAltitudeValue first and then still get
        // onNewAltitude with INVALID_ALTITUDE, because execution falls through.
        if (!location.hasAltitude()) {
            notifyOnNoAltitudeValue();
        }

        mCurrentAltitudeValue = getAltitudeFromLocation(location);
        notifyOnNewAltitude();
    }

    // Triggered from LocationManager
    @Override
    public void onNewNetworkLocation(Location location) {
        // network locations are ignored
    }

    // Returns the altitude or INVALID_ALTITUDE if location doesn't contain one
    private static long getAltitudeFromLocation(Location location) {
        // Rounds to the nearest metre, e.g. 1234.5 becomes 1235 and 1234.4 becomes 1234.
        return location != null && location.hasAltitude() ? Math.round(location.getAltitude()) : INVALID_ALTITUDE;
    }

    //  Tells locationManager to activate location listening
    private void triggerLocationListening() {
        // On failure the stored value is reset and every listener, not only the new one, is told
        // there is no signal.
        if (!mLocationManager.enableAccurateTracking(this)) {
            mCurrentAltitudeValue = INVALID_ALTITUDE;
            notifyOnNoSignal();
        }
    }

    // listeners may remove themselves while being notified, so a copy is iterated
    private void notifyOnNewAltitude() {
        // Listeners usually remove themselves inside the callback, so iterating the live list
        // would throw ConcurrentModificationException.
        for (IAltitudeListener l : new ArrayList<IAltitudeListener>(mListeners)) {
            l.onNewAltitude(mCurrentAltitudeValue);
        }
    }

    private void notifyOnNoSignal() {
        for (IAltitudeListener l : new ArrayList<IAltitudeListener>(mListeners)) {
            l.onNoSignal();
        }
    }

    private void notifyOnNoAltitudeValue() {
        for (IAltitudeListener l : new ArrayList<IAltitudeListener>(mListeners)) {
            l.onNoAltitudeValue();
        }
    }
}
