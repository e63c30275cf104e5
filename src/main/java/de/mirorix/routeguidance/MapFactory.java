/*
 * Builds Google Maps polyline and marker options for the guidance map, either from the raw
 * geometry string or from Android Location objects. Each method returns a fresh options object and
 * keeps no state. The z-indices give a fixed stacking order: the full route is at 2, the
 * highlighted leg at 3 and the beeline at 4, so the beeline is drawn on top.
 */
package de.mirorix.routeguidance;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class MapFactory {

    /**
     * The geometry is a space-separated list of "longitude,latitude" pairs. For example,
     * "11.4,47.2 11.5,47.3" adds two points, (47.2, 11.4) and (47.3, 11.5). A pair without a comma
     * throws ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    public static PolylineOptions createRoute(String geometry) {
        PolylineOptions route = new PolylineOptions();
        route.zIndex(2);
        route.color(Color.argb(200, 255, 50, 50));
        route.width(DimensionUtils.dpToPx(MyApplication.getAppContext(), 12));

        String[] points = geometry.split(" ");

        for (int i = 0; i < points.length; i++) {
            String[] coordinates = points[i].split(",");

            // The pair lists longitude first, so index 1 is the latitude and index 0 is the
            // longitude.
            double latitude = Double.valueOf(coordinates[1]);
            double longitude = Double.valueOf(coordinates[0]);

            route.add(new LatLng(latitude, longitude));
        }

        return route;
    }

    public static ArrayList<MarkerOptions> createWaypoints(List<Location> waypoints) {
        ArrayList<MarkerOptions> waypointMarkers = new ArrayList<>();
        for (Location position : waypoints) {
            MarkerOptions point = new MarkerOptions();
            point.position(createLatLng(position));
            // Centering the anchor and making the marker flat puts the crossing icon exactly on
            // the point and keeps it in the map plane when the map rotates.
            point.anchor(0.5f, 0.5f);
            point.flat(true);
            point.icon(BitmapDescriptorFactory.fromResource(R.drawable.routeguidance_crossing));
            waypointMarkers.add(point);
        }
        return waypointMarkers;
    }

    public static MarkerOptions createMyLocation(Location myLocation) {
        MarkerOptions meMarker = new MarkerOptions();
        meMarker.position(createLatLng(myLocation));
        meMarker.flat(true);
        meMarker.anchor(0.5f, 0.5f);
        // Only a location with a bearing gets the moving icon, rotated to that bearing; a location
        // without a bearing gets the unrotated position icon.
        if (myLocation.hasBearing()) {
            meMarker.rotation(myLocation.getBearing());
            meMarker.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.routeguidance_position_moving));
        } else {
            meMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.routeguidance_position));
        }

        return meMarker;
    }

    public static PolylineOptions createBeeline(Location loc1, Location loc2) {
        // Returns null when either end is missing, so callers must check the result before adding
        // it to a map.
        PolylineOptions beeline = null;
        if (loc1 != null && loc2 != null) {
            beeline = new PolylineOptions();
            beeline.zIndex(4);
            beeline.color(Color.BLACK);
            // The width is taken from a freshly created PolylineOptions, so the beeline is 0.7 of
            // the library's default width rather than the 12 dp used by the route lines.
            beeline.width(beeline.getWidth() * 0.7f);
            beeline.add(createLatLng(loc1));
            beeline.add(createLatLng(loc2));
        }
        return beeline;
    }

    /**
     * Draws one leg in a darker red at z-index 3, above the full route from createRoute and at the
     * same 12 dp width.
     */
    public static PolylineOptions createHighlightedRoute(List<Location> waypointsOfLeg) {
        PolylineOptions route = new PolylineOptions();
        route.zIndex(3);
        route.color(Color.argb(200, 85, 0, 0));
        route.width(DimensionUtils.dpToPx(MyApplication.getAppContext(), 12));
        for (Location position : waypointsOfLeg) {
            route.add(createLatLng(position));
        }
        return route;
    }

    // ------------ helper -------------

    private static LatLng createLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

}
