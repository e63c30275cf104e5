/*
 * Keeps track of the markers and polylines placed on a Google map for tours and points of
 * interest. It also grows a latitude/longitude bounding box from the points it processes. The
 * create methods only build MarkerOptions or PolylineOptions; the caller adds them to the map and
 * hands the resulting Marker and Polyline back through addMarker and addPolyline, so that clear
 * can later remove them. Marker snippets give the distance from the location last passed to
 * setCurrentLocation.
 */
package de.mirorix.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class MapObjectContainer {

    /**
     * The four limits start inverted, each beyond the opposite end of its range, so the first
     * updateBounds call sets both min and max to that point.
     */
    private double minLatitude = 81;

    /**
     * Use {@link #getBounds()} to get the frame
     */
    private double maxLatitude = -81;

    /**
     * Use {@link #getBounds()} to get the frame
     */
    private double minLongitude = 181;

    /**
     * Use {@link #getBounds()} to get the frame
     */
    private double maxLongitude = -181;

    private Location mCurrentLocation;
    private Context mContext;
    private List<Polyline> mPolylines;
    /**
     * Maps each placed marker to the tour or POI it shows, so getObject can recover the object
     * from a Marker.
     */
    private HashMap<Marker, TourOrPoi> mMarkers;

    public MapObjectContainer() {
        mContext = MyApplication.getAppContext();

        mPolylines = new ArrayList<Polyline>();
        mMarkers = new HashMap<Marker, TourOrPoi>();
    }

    public boolean hasMarker() {
        return mMarkers.size() > 0;
    }

    public TourOrPoi getObject(Marker marker) {
        return mMarkers.get(marker);
    }

    /**
     * Removes all {@link Marker}s and {@link Polyline}s from the map
     */
    public void clear() {
        // Markers and polylines are removed from the map before the collections are emptied; the
        // bounding box is left unchanged.
        for (Marker marker : mMarkers.keySet()) {
            marker.remove();
        }
        mMarkers.clear();
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
        mPolylines.clear();
    }

    public void setCurrentLocation(Location currentLocation) {
        mCurrentLocation = currentLocation;
    }

    public void addMarker(Marker marker, TourOrPoi mapping) {
        mMarkers.put(marker, mapping);
    }

    public void addPolyline(Polyline polyline) {
        mPolylines.add(polyline);
    }

    /**
     * Only the first stored polyline receives the points and is made visible; with none stored,
     * the converted list is discarded.
     */
    public void addTrackPoints(Vector<Location> trackPoints) {
        ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
        for (Location trackPoint : trackPoints) {
            latLngs.add(new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude()));
        }

        if (mPolylines.size() > 0) {
            mPolylines.get(0).setPoints(latLngs);
            mPolylines.get(0).setVisible(true);
        }
    }

    /**
     * A single point leaves minLatitude equal to maxLatitude and so counts as no bounds; two
     * points at latitudes 47.1 and 47.3 give true.
     */
    public boolean hasBounds() {
        return minLatitude < maxLatitude;
    }

    /**
     * Call only when hasBounds is true: before any update the southwest latitude of 81 lies above
     * the northeast one of -81, which LatLngBounds rejects.
     */
    public LatLngBounds getBounds() {
        return new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
    }

    /**
     * Longitudes are compared as plain numbers, so points on both sides of the 180th meridian
     * produce a box spanning the long way between them.
     */
    public void updateBounds(double latitude, double longitude) {
        minLatitude = Math.min(minLatitude, latitude);
        maxLatitude = Math.max(maxLatitude, latitude);
        minLongitude = Math.min(minLongitude, longitude);
        maxLongitude = Math.max(maxLongitude, longitude);
    }

    public LatLng getFirstMarkerPosition() {
        // Returns a position only when no polyline is stored. The marker used is whichever key the
        // HashMap iterator yields first, not necessarily the first one added. Both iterator calls
        // reach the same key because the map is not changed in between.
        LatLng position = (mPolylines.size() == 0 && hasMarker()) ?
                new LatLng(mMarkers.keySet().iterator().next().getPosition().latitude,
                        mMarkers.keySet().iterator().next().getPosition().longitude) : null;

        return position;
    }

    public MarkerOptions createStartMarker(TourOrPoi tourOrPoi) {
        MarkerOptions markerOptions =
                createMarker(tourOrPoi.getLatitude(), tourOrPoi.getLongitude(), false);
        markerOptions.title(" " + mContext.getString(R.string.Startpunkt_der_Tour) + " ");
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.tour_start));
        return markerOptions;
    }

    public MarkerOptions createPoiMarker(TourOrPoi tourOrPoi) {
        MarkerOptions markerOptions =
                createMarker(tourOrPoi.getLatitude(), tourOrPoi.getLongitude(), true);
        markerOptions.title(tourOrPoi.getTitle());
        markerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(tourOrPoi.getIconName()));
        return markerOptions;
    }

    public MarkerOptions createGpxMarker(GPXWaypoint wpt) {
        MarkerOptions markerOptions =
                createMarker(wpt.getLatitude(), wpt.getLongitude(), false);
        markerOptions.title(wpt.getTitle());
        markerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(null));
        return markerOptions;
    }

    public PolylineOptions createGeometry(String geometry, int color) {
        // Drawn at z-index 2 and always widening the bounds, while the template variant uses
        // z-index 1.5 and a translucent blue, so geometries from this method lie above templates.
        return createGeometry(geometry, 2, color, true);
    }

    public PolylineOptions createGeometryTemplate(String geometry, boolean updateBounds) {
        return createGeometry(geometry, (float) 1.5, Color.argb(200, 50, 50, 255), updateBounds);
    }

    /**
     * For POI markers the bounds are widened to include this point.
     */
    private MarkerOptions createMarker(double latitude, double longitude, boolean resetBoundingBox) {
        if (resetBoundingBox) {
            updateBounds(latitude, longitude);
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));

        Location toLocation = new Location("TourOrPoi");
        toLocation.setLatitude(latitude);
        toLocation.setLongitude(longitude);

        markerOptions.snippet(mContext.getString(R.string.Entfernung__).concat(" ")
                .concat(UnitUtils.getRoundedDistanceString(mCurrentLocation, toLocation)));

        return markerOptions;
    }


    /**
     * encodedPolyline is a space-separated list of "longitude,latitude" pairs. Entries with fewer
     * than two comma parts are skipped, and a part that is not a number makes Double.valueOf throw
     * NumberFormatException.
     */
    private PolylineOptions createGeometry(String encodedPolyline, float zIndex, int color, boolean updateBoundingBox) {
        PolylineOptions geometry = new PolylineOptions();
        geometry.zIndex(zIndex);
        geometry.color(color);

        String[] latlongs = encodedPolyline.split(" ");
        // thin out long geometries to at most about 1000 points
        int dismissFactor;
        // Integer division: 3000 entries give factor 3 and keep 1000 points, 2500 give factor 2
        // and keep 1250, and 1999 give factor 1 and keep all of them.
        if (latlongs.length > 1000) {
            dismissFactor = latlongs.length / 1000;
        } else {
            dismissFactor = 1;
        }

        String[] latlong;
        double latitude, longitude;
        // Only every dismissFactor-th entry, starting at index 0, is read, so the last entry is
        // kept only when its index is a multiple of the factor.
        for (int i = 0; (i * dismissFactor) < latlongs.length; i++) {
            latlong = latlongs[(i * dismissFactor)].split(",");

            if (latlong.length >= 2) {
                latitude = Double.valueOf(latlong[1]);
                longitude = Double.valueOf(latlong[0]);

                if (updateBoundingBox) {
                    updateBounds(latitude, longitude);
                }

                geometry.add(new LatLng(latitude, longitude));
            }

        }
        return geometry;
    }
}
