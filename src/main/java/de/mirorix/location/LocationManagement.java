/*
 * Keeps one process-wide location tracker that asks the system for GPS and network fixes, keeps
 * the fix it accepts in the static CURRENT_LOCATION, and forwards each accepted fix to the map's
 * LocationSource listener and to the registered OnNewLocationListener objects. instance() creates
 * the tracker on first use, and the constructor starts provider updates at once, so the first call
 * to instance() begins observing. GPS is normally requested every five minutes. A caller that is
 * already registered can switch GPS to one-second updates through enableAccurateTracking, and GPS
 * returns to five minutes once no such caller remains.
 */
package de.mirorix.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.util.ArrayList;

public class LocationManagement implements LocationSource {
    /**
     * Minimum spacing between accepted GPS fixes; a fix that arrives within 500 ms of the last
     * accepted one is dropped by the GPS listener.
     */
    private static final long GPS_INTERVALL = 500; //milliseconds

    /**
     * 5*60*1000 = 300000 ms, the default minimum update time for both providers.
     */
    private static final long MINTIME_LONG = 5*60*1000;
    /**
     * One second, the GPS minimum update time while at least one caller has accurate tracking on.
     */
    private static final long MINTIME_SHORT = 1000;
    private static LocationManagement unique = null;
    /**
     * Starts at -1 so the very first GPS fix always passes the interval check.
     */
    private long lastGpsFix = -1;

    /**
     * Shared state written by both listeners and by getLastKnownLocation, and read directly by
     * LocationUtils; null until a fix or a cached position is found.
     */
    public static Location CURRENT_LOCATION = null;

    private LocationManager locationManager;
    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    private ArrayList<OnNewLocationListener> onNewLocationListeners = new ArrayList<OnNewLocationListener>();
    /**
     * Callers that asked for accurate tracking; enableAccurateTracking only adds callers already
     * in onNewLocationListeners, and adds them again if they ask again, so each enable needs its
     * own disable.
     */
    private ArrayList<OnNewLocationListener> accurateListeners = new ArrayList<OnNewLocationListener>();
    /**
     * Set by activate and cleared by deactivate; null whenever no map is attached.
     */
    private LocationSource.OnLocationChangedListener onLocationChangedListener;


    private LocationManagement() {
        this.startLocationObserving();
    }

    public static LocationManagement instance() {
        if(unique == null) {
            unique = new LocationManagement();
        }

        return unique;
    }

    /**
     * locationManager must be assigned before getLastKnownLocation runs, since that method reads
     * it.
     */
    private void startLocationObserving() {
        locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);

        //fill CURRENT_LOCATION with the last known position right away
        getLastKnownLocation();

        gpsLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Example: lastGpsFix = 10000; a fix at time 10400 gives 10000 < 9900, false, so
                // it is dropped; a fix at 10600 gives 10000 < 10100, so it is accepted.
                if(lastGpsFix < System.currentTimeMillis() - GPS_INTERVALL) {
                    lastGpsFix = System.currentTimeMillis();
                    Log.e(LocationManagement.class, "Debug: intervall passed, accepting new gps fix");
                    // A GPS fix replaces the current location without any accuracy comparison.
                    CURRENT_LOCATION = location;

                    if(onLocationChangedListener != null) {
                        onLocationChangedListener.onLocationChanged(CURRENT_LOCATION);
                    }

                    for (OnNewLocationListener listener : onNewLocationListeners) {
                        if (listener != null) {
                            listener.onNewGPSLocation(location);
                            // Each GPS fix is also passed to onNewNetworkLocation, so listeners
                            // that only handle network fixes still receive GPS positions.
                            listener.onNewNetworkLocation(location);
                        }
                    }

                }
            }//onLocationChanged()

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        networkLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A network fix is taken only if there is no current fix, if it has an accuracy
                // and the current one does not, or if its accuracy radius is smaller. Example:
                // current 20 m and network 50 m, so the network fix is ignored.
                if (CURRENT_LOCATION == null
                        ||(location.hasAccuracy() && !CURRENT_LOCATION.hasAccuracy())
                        ||(location.hasAccuracy() && CURRENT_LOCATION.hasAccuracy() && location.getAccuracy() < CURRENT_LOCATION.getAccuracy())) {
                    CURRENT_LOCATION = location;
                    if(onLocationChangedListener != null) {
                        onLocationChangedListener.onLocationChanged(CURRENT_LOCATION);
                    }
                    for (OnNewLocationListener listener : onNewLocationListeners) {
                        if (listener != null) {
                            listener.onNewNetworkLocation(location);
                        }
                    }
                }
            }//onLocationChanged()

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        try {
            // requestLocationUpdates throws IllegalArgumentException when the provider does not
            // exist on the device; the error is only printed, and that provider then sends no
            // updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0, gpsLocationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINTIME_LONG, 0, networkLocationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for an unregistered caller and changes nothing. Otherwise it returns whether
     * the GPS provider is enabled, so a caller can tell that faster updates will not arrive.
     */
    public boolean enableAccurateTracking(OnNewLocationListener caller) {
        if(onNewLocationListeners.contains(caller)) {
            accurateListeners.add(caller);
            // Only the first accurate caller re-registers GPS; the removeUpdates and request pair
            // swaps the five-minute registration for a one-second one.
            if(accurateListeners.size() == 1) {
                locationManager.removeUpdates(gpsLocationListener);
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_SHORT, 0, gpsLocationListener);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //caller not registered
            return false;
        }

        return isGpsProviderEnabled();
    }

    public void disableAccurateTracking(OnNewLocationListener caller) {
        // An unknown caller is a no-op; GPS drops back to five minutes only when the last accurate
        // caller is removed.
        if(accurateListeners.remove(caller) && accurateListeners.size() == 0) {
            locationManager.removeUpdates(gpsLocationListener);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0, gpsLocationListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills CURRENT_LOCATION only when it is still null, trying the cached GPS position first and
     * then the network one; it can still return null.
     */
    public Location getLastKnownLocation() {
        //take last known gps if available, else last known network
        if(CURRENT_LOCATION == null) {
            CURRENT_LOCATION = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(CURRENT_LOCATION == null) {
                 CURRENT_LOCATION = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return CURRENT_LOCATION;
    }

    public Location getLastKnownGpsLocation() {
        // A current fix that has an altitude is returned as is; otherwise the system's cached GPS
        // position is asked for, which may be null.
        if(CURRENT_LOCATION != null && CURRENT_LOCATION.hasAltitude()) {
            return CURRENT_LOCATION;
        } else {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    public boolean isGpsProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void setOnNewLocationListener(OnNewLocationListener onNewLocationListener) {
        // No duplicate check: a listener added twice is called twice for each fix.
        onNewLocationListeners.add(onNewLocationListener);
    }

    public void removeOnNewLocationListener(OnNewLocationListener onNewLocationListener) {
        // Accurate tracking is dropped before the listener is unregistered, so the GPS interval
        // can fall back when this was the last accurate caller.
        disableAccurateTracking(onNewLocationListener);
        onNewLocationListeners.remove(onNewLocationListener);
    }

    public void removeAllOnNewLocationListeners() {
        onNewLocationListeners.clear();
        accurateListeners.clear();
        // Resets GPS to the five-minute interval even if no caller had accurate tracking on.
        locationManager.removeUpdates(gpsLocationListener);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0, gpsLocationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public String getCoordinateDegreesString(double coord) {
        // Rounded to whole seconds once, so that 60" carries into the minute and 60' into the degree.
        long seconds = Math.round(Math.abs(coord) * 3600);
        // Example: coord = -11.39 gives seconds = round(41004.0) = 41004, degrees = 11 * -1 = -11,
        // minutes = 683 % 60 = 23, seconds % 60 = 24, so the result is -11° 23' 24".
        long degrees = seconds / 3600 * (coord<0 ? -1 : 1);
        String dmsString = Long.toString(degrees).concat("° ");

        long minutes = seconds / 60 % 60;

        dmsString = dmsString.concat(Long.toString(minutes).concat("' "));

        dmsString = dmsString.concat(Long.toString(seconds % 60).concat("\""));

        return dmsString;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        this.onLocationChangedListener = onLocationChangedListener;
        Location l = this.getLastKnownLocation();
        if(l != null) {
            this.onLocationChangedListener.onLocationChanged(l);
        }
    }

    @Override
    public void deactivate() {
        // After this, fixes still update CURRENT_LOCATION and the OnNewLocationListener objects.
        this.onLocationChangedListener = null;
    }


    /**
     * The GPS listener calls both methods for each fix, and the network listener calls only
     * onNewNetworkLocation.
     */
    public static interface OnNewLocationListener {
        public void onNewGPSLocation(Location location);
        public void onNewNetworkLocation(Location location);
    }
}
