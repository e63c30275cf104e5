/*
 * Checks the three name comparators: TourOrPoiAlphabetComparator on titles, AlphabetComparator on
 * region names and StringAlphabetComparator on plain strings. Tours are made with served() and
 * regions through Gson from a small JSON text. Each list is sorted with Collections.sort and read
 * back in its new order.
 */
package de.mirorix.comparators;

import static de.mirorix.api.ServedObjects.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Sorting by name: German order (umlauts beside their vowel), case ignored, missing titles last. */
@RunWith(AppTestRunner.class)
public class AlphabetComparatorsTest {

	@Test
	public void toursSortByTitleInGermanOrderWithUntitledLast() {
		// The lowercase first title still sorts first because case is ignored. O comes before Ö,
		// and the tour with a null title ends up last.
		List<TourOrPoi> tours = new ArrayList<>(Arrays.asList(
				served("tour", "1102", "Zirbenweg am Patscherkofel", ""),
				served("tour", "1110", null, ""),
				served("tour", "1107", "Ölberg-Runde", ""),
				served("tour", "1104", "Oberperfuss Rundweg", ""),
				served("tour", "1101", "arzler Alm-Steig", "")));
		Collections.sort(tours, new TourOrPoiAlphabetComparator());
		assertEquals(Arrays.asList("arzler Alm-Steig", "Oberperfuss Rundweg", "Ölberg-Runde", "Zirbenweg am Patscherkofel", null),
				titles(tours));

		TourOrPoiAlphabetComparator comparator = new TourOrPoiAlphabetComparator();
		// case alone makes no difference, an umlaut does
		assertEquals(0, comparator.compare(served("tour", "1", "Arzler Alm", ""), served("tour", "2", "arzler alm", "")));
		// Ö is greater than O rather than equal to it, yet the full list puts it before Z, so an
		// umlaut sorts just after its plain vowel.
		assertTrue(comparator.compare(served("tour", "1", "Ölberg", ""), served("tour", "2", "Olberg", "")) > 0);
	}

	@Test
	public void namesAndStringsSortByTheSameRule() {
		Gson gson = new Gson();
		List<Region> regions = new ArrayList<>();
		for (String name : new String[] { "Zillertal", "Ötztal", "achensee", "Oberland" }) {
			// All regions share the id 1, so only their names can decide the order.
			regions.add(gson.fromJson("{\"id\":\"1\",\"name\":\"" + name + "\"}", Region.class));
		}
		Collections.sort(regions, new AlphabetComparator());
		List<String> names = new ArrayList<>();
		for (Region region : regions) {
			names.add(region.getName());
		}
		assertEquals(Arrays.asList("achensee", "Oberland", "Ötztal", "Zillertal"), names);

		// surrounding blanks are ignored
		assertEquals(0, new StringAlphabetComparator().compare("  Zillertal ", "zillertal"));
	}

	/**
	 * A null title stays a null entry, so the expected list can end with null.
	 */
	private static List<String> titles(List<TourOrPoi> list) {
		List<String> titles = new ArrayList<>();
		for (TourOrPoi t : list) {
			titles.add(t.getTitle());
		}
		return titles;
	}
}
