/*
 * Checks that TourOrPoiDistanceComparator orders objects by distance from the device position,
 * nearest first, with objects that have no position last. The position is taken when the
 * comparator is constructed, not when it compares. A comparator made before the GPS fix therefore
 * leaves the list as it is, even after the fix arrives.
 */
package de.mirorix.comparators;

import static de.mirorix.api.ServedObjects.served;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Sorting by distance from the own position, nearest first, objects without position last. */
@RunWith(AppTestRunner.class)
public class TourOrPoiDistanceComparatorTest {

	@Test
	public void nearestFirstFromThePositionKnownWhenTheComparatorIsMade() {
		// A tour's position comes from its startingPoint, a poi's from its geometry string, which
		// gives longitude first.
		List<TourOrPoi> list = new ArrayList<>(Arrays.asList(
				served("tour", "1102", "Zirbenweg am Patscherkofel", "'startingPoint':{'lat':47.2092,'lon':11.4608}"), // ~8 km
				served("poi", "1299", "Aussichtspunkt ohne Lage", ""),
				served("poi", "1202", "Natterer See", "'geometry':'11.3394,47.2369'"), // ~5 km
				served("tour", "1101", "Von der Hungerburg zur Arzler Alm", "'startingPoint':{'lat':47.2866,'lon':11.3986}"))); // ~2 km

		// no position yet: the order stays as it is
		TourOrPoiDistanceComparator withoutPosition = new TourOrPoiDistanceComparator();
		// LocationManagement.instance() runs before gps() so that there is a manager to receive
		// the fake fix.
		LocationManagement.instance();
		new AppDriver().gps(47.2682, 11.3923, 574); // Innsbruck, Altstadt
		Collections.sort(list, withoutPosition);
		// The comparator made without a position leaves the input order exactly as it was.
		assertEquals(Arrays.asList("1102", "1299", "1202", "1101"), ids(list));

		Collections.sort(list, new TourOrPoiDistanceComparator());
		// 1101 at about 2 km, then 1202 at about 5 and 1102 at about 8, and last 1299, which has
		// no position.
		assertEquals(Arrays.asList("1101", "1202", "1102", "1299"), ids(list));
	}

	private static List<String> ids(List<TourOrPoi> list) {
		List<String> ids = new ArrayList<>();
		for (TourOrPoi t : list) {
			ids.add(t.getId());
		}
		return ids;
	}
}
