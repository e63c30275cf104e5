/*
 * Creates Google Maps camera updates that fit given bounds with padding. In offline mode the
 * bounds are widened first, so that a very small area does not zoom the camera in past what the
 * shorter span allows.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.utils.Log;

public class MapUpdateFactory {

    /**
     * offlineMode is unboxed, so it must not be null.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding, Boolean offlineMode) {
        if (offlineMode) {
            return CameraUpdateFactory.newLatLngBounds(adjustBoundsForMaxZoomLevel(bounds), padding);
        } else {
            return CameraUpdateFactory.newLatLngBounds(bounds, padding);
        }
    }

    /**
     * Adjusts bounds to maximum zoom level.
     * 
     * @param bounds the bounds to adjust
     * @return the adjusted bounds
     */
    private static LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds) {
        // Minimum span in degrees; it is applied to longitude as well as latitude.
        double minimumLatitudinalSpan = 0.0025;
        LatLng southwet = bounds.southwest;
        LatLng northeast = bounds.northeast;
        double latSpan = Math.abs(southwet.latitude - northeast.latitude);
        double longSpan = Math.abs(southwet.longitude - northeast.longitude);

        // Only one axis is widened: if latitude is short, longitude is not checked. Each side
        // moves out by minimum minus half the span. For latSpan 0.001, each side moves 0.002,
        // giving a new span of 0.005.
        if (latSpan < minimumLatitudinalSpan) {
            Log.i(MapUpdateFactory.class, "changing zoom for lat");
            southwet = new LatLng(southwet.latitude - (minimumLatitudinalSpan - latSpan / 2), southwet.longitude);
            northeast = new LatLng(northeast.latitude + (minimumLatitudinalSpan - latSpan / 2), northeast.longitude);
            bounds = new LatLngBounds(southwet, northeast);
        } else if (longSpan < minimumLatitudinalSpan) {
            Log.i(MapUpdateFactory.class, "changing zoom for lon");
            southwet = new LatLng(southwet.latitude, southwet.longitude - (minimumLatitudinalSpan - longSpan / 2));
            northeast = new LatLng(northeast.latitude, northeast.longitude + (minimumLatitudinalSpan - longSpan / 2));
            bounds = new LatLngBounds(southwet, northeast);
        }
        return bounds;
    }

}
