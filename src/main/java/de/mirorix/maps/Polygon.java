/*
 * Tests whether a point lies inside a polygon given as parallel latitude and longitude arrays in
 * millionths of a degree. It casts a ray along the latitude axis and counts edge crossings on the
 * lower-latitude side; an odd count means the point is inside.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.model.LatLng;

public class Polygon {

    /**
     * Number of vertices read; both arrays need at least this many entries.
     */
    private int mPolygonSides;
    private int[] mLatitudesE6, mLongitudesE6;

    public Polygon(int[] pLatitudesE6, int[] pLongitudesE6, int pPolygonSides) {
        mLatitudesE6 = pLatitudesE6;
        mLongitudesE6 = pLongitudesE6;
        mPolygonSides = pPolygonSides;
    }

    public boolean contains(int pLatitude, int pLongitude) {
        boolean oddNumberOfIntersections = false;
        int polygonLatitude;
        int previousPolygonLatitude;
        int polygonLongitude, previousPolygonLongitude;
        // Starts with the last vertex as the previous one, so the first edge closes the ring back
        // to vertex 0.
        int previousIndex = mPolygonSides - 1;
        for (int i = 0; i < mPolygonSides; previousIndex = i++) {
            polygonLatitude = mLatitudesE6[i];
            polygonLongitude = mLongitudesE6[i];
            previousPolygonLongitude = mLongitudesE6[previousIndex];
            previousPolygonLatitude = mLatitudesE6[previousIndex];

            // The edge must straddle the point's longitude, half-open so a shared vertex counts
            // once, which also keeps the divisor non-zero. For the square
            // (0,0),(0,10),(10,10),(10,0) and point (5,5), only the edge at latitude 0 passes,
            // giving odd, so the point is inside.
            if (((polygonLongitude < pLongitude && previousPolygonLongitude >= pLongitude) || (previousPolygonLongitude < pLongitude && polygonLongitude >= pLongitude))
                    && (polygonLatitude + (double) (pLongitude - polygonLongitude)
                            / (previousPolygonLongitude - polygonLongitude) * (previousPolygonLatitude - polygonLatitude) < pLatitude)) {
                if (!oddNumberOfIntersections)
                    oddNumberOfIntersections = true;
                else
                    oddNumberOfIntersections = false;
            }
        }
        return oddNumberOfIntersections;
    }

    public boolean contains(LatLng pPoint) {
        // Converts degrees to the integer millionths used by the vertices; the cast truncates
        // toward zero.
        return contains((int) (pPoint.latitude * 1E6), (int) (pPoint.longitude * 1E6));
    }

}
