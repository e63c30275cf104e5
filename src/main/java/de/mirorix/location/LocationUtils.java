/*
 * Turns the distance from the tracker's CURRENT_LOCATION to a tour or POI, or between two
 * locations, into display text. Float.MAX_VALUE marks a distance that cannot be computed, and the
 * readable variants turn it into a "not available" string resource.
 */
package de.mirorix.location;

import android.location.Location;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.TourOrPoi;

public abstract class LocationUtils {
    public static float getDistanceFromCurrentLocation(TourOrPoi tourOrPoi) {
        float length = Float.MAX_VALUE;
        //gives a standard distance, if some of the coordinates is not available

        Location currentLocation = LocationManagement.CURRENT_LOCATION;

        // A point at exactly 0/0 is treated as having no coordinates.
        if(currentLocation != null && (tourOrPoi.getLongitude() != 0 || tourOrPoi.getLatitude() != 0)) {
            Location tmp = new Location("tmp");
            tmp.setLongitude(tourOrPoi.getLongitude());
            tmp.setLatitude(tourOrPoi.getLatitude());
            // distanceTo gives metres, which asReadableDistance expects.
            length = currentLocation.distanceTo(tmp);
        }
        return length;
    }

    public static String getReadableDistanceFromCurrentLocation(TourOrPoi tourOrPoi) {
        float distance = getDistanceFromCurrentLocation(tourOrPoi);
        if(distance == Float.MAX_VALUE) {
            return MyApplication.getAppContext().getString(R.string.k_A_);
        } else {
            return asReadableDistance((double)distance);
        }//if-else
    }//getReadableDistanceFromCurrentLocation()


    public static String getReadableDistanceBetweenLocations(Location l1, Location l2) {
        if(l1 != null && l2 != null) {
            float distance = l1.distanceTo(l2);
            return asReadableDistance((double)distance);
        } else {
            return MyApplication.getAppContext().getString(R.string.Keine_Angabe);
        }
    }

    public static String asReadableDistance(double lengthDouble) {
        // The 1000 m test runs before rounding. Example: 1234.5 gives round(12.345) = 12, so "1.2
        // km"; 999.6 gives round(999.6) = 1000, so "1000 m".
        if (lengthDouble >= 1000) {
            return Double.toString(((double)Math.round(lengthDouble/100))/10).concat(" km");
        } else {
            int lengthInt = (int)(double)Math.round(lengthDouble);
            return Integer.toString(lengthInt).concat(" m");
        }
    }
}//LocationUtils
