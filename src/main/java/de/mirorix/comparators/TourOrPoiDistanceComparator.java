/*
 * Orders tours or POIs by distance from the location held in LocationManagement.CURRENT_LOCATION,
 * nearest first. Two reusable Location objects carry the coordinates for each comparison.
 */
package de.mirorix.comparators;

import android.location.Location;

import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiDistanceComparator implements Comparator<TourOrPoi> {

	private Location currentLocation = null;
	private double latitude1, longitude1, latitude2, longitude2;

	private Location tmp1, tmp2;

	public TourOrPoiDistanceComparator() {

		// The location is read once here, so later location updates do not affect this instance.
		currentLocation = LocationManagement.CURRENT_LOCATION;

		tmp1 = new Location("Temporary1");

		tmp2 = new Location("Temporary2");
	}

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
				
		int result = 0;

		// With no current location, every pair compares equal and the order is unchanged.
		if (currentLocation != null) {

			latitude1 = object1.getLatitude();
			longitude1 = object1.getLongitude();

			latitude2 = object2.getLatitude();
			longitude2 = object2.getLongitude();

			// A coordinate of 0 counts as missing. For example, latitude 47 with longitude 0 is
			// treated as no position. Placed items sort before unplaced ones, and two unplaced
			// items tie.
			if(latitude1 != 0 && longitude1 != 0 || latitude2 != 0 && longitude2 != 0) {
				if (latitude1 != 0 && longitude1 != 0) {
					if (latitude2 != 0 && longitude2 != 0) {

						tmp1.setLatitude(latitude1);
						tmp1.setLongitude(longitude1);

						tmp2.setLatitude(latitude2);
						tmp2.setLongitude(longitude2);

						// Equal distances leave the result at 0.
						if (currentLocation.distanceTo(tmp1) < currentLocation.distanceTo(tmp2))
							result = -1;

						else if (currentLocation.distanceTo(tmp1) != currentLocation.distanceTo(tmp2))
							result = 1;
					} else	result = -1;
				} else		result = 1;
			}
		}

		return result;
	}
}
