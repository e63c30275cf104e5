/*
 * Names the kinds of detailed objects; isTour groups tour, routingTour and gpxtrack as tours.
 */
package de.mirorix.objects;

public enum DetailedTourOrPoiType {
    tour, gpxtrack, routingTour, skiresort, poi, hut, condition, offer;

    public static boolean isTour(String type) {
        return (tour.name().equals(type) || routingTour.name().equals(type) || gpxtrack.name().equals(type));
    }
}
