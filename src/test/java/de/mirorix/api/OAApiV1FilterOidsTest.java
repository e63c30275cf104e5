/*
 * Tests filterOids against category 801, cached again before each test by
 * cacheGsonsToInternalStorage and read from the file named in file. The comments on the served
 * objects give their positions, so each expected set can be checked by hand. Within one filter any
 * listed value matches; across filters, every one given must hold. getOids then uses the same
 * positions to return the objects themselves.
 */
package de.mirorix.api;

import static de.mirorix.api.ServedObjects.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.application.AppProperties;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * OAApiV1.filterOids: the positions, in a category list cached in the app's files, of the objects
 * matching region, source and object ids (a list of each; every given filter must match).
 */
@RunWith(AppTestRunner.class)
public class OAApiV1FilterOidsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private OAApiV1 api;
	private String file;

	/** Category 801 as the list loader caches it: position, id, source, regions. */
	@Before
	public void cacheCategory() {
		api = OAApiV1.instance(context);
		api.cacheGsonsToInternalStorage("801", new ArrayList<>(Arrays.asList(
				served("tour", "1101", "Von der Hungerburg zur Arzler Alm", "", "77", "1022201", "1022203"), // 0
				served("tour", "1102", "Zirbenweg am Patscherkofel", "", "77", "1022201"), // 1
				served("tour", "1106", "Winterwanderung von Schönberg nach Mieders", "", "78", "1022202"), // 2
				served("tour", "1103", "Hafelekarspitze über den Goetheweg", "", "78", "1022201", "1022203"), // 3
				served("tour", "1104", "Rangger Köpfl von Oberperfuss", "", "79", "1022203")))); // 4
		// The name is built from "oids-", the API language and the category id, so it follows the
		// language setting.
		file = "oids-" + AppProperties.getApiSettings().getLanguage() + "-801";
	}

	@Test
	public void eachFilterAloneGivesThePositionsOfItsMatches() throws IOException {
		// Region 1022203 is on the objects at positions 0, 3 and 4.
		assertEquals(set(0, 3, 4), api.filterOids(file, new String[] { "1022203" }, null, null));
		// 1022204 matches nothing and does not stop 1022202 from matching position 2.
		assertEquals(set(2), api.filterOids(file, new String[] { "1022202", "1022204" }, null, null));
		// Source 78 belongs to 1106 and 1103, at positions 2 and 3.
		assertEquals(set(2, 3), api.filterOids(file, null, new String[] { "78" }, null));
		// 9999 is not in the list and is simply ignored.
		assertEquals(set(1, 4), api.filterOids(file, null, null, new String[] { "1102", "1104", "9999" }));
	}

	@Test
	public void noFilterIsNullAndNoMatchIsEmpty() throws IOException {
		// With no filter at all the answer is null, not every position. A filter that matches
		// nothing gives an empty set instead.
		assertNull(api.filterOids(file, null, null, null));
		assertEquals(set(), api.filterOids(file, null, new String[] { "99" }, null));
		// the positions pick the matching objects from the same file
		List<String> ids = new ArrayList<>();
		for (TourOrPoi t : api.getOids("801", null, new String[] { "78" }, null)) {
			ids.add(t.getId());
		}
		// The objects come back in file order, 1106 before 1103.
		assertEquals(Arrays.asList("1106", "1103"), ids);
	}

	@Test
	public void objectIdsCombinedWithRegionsOrSourcesMustMatchBoth() throws IOException {
		// The region gives 0, 3 and 4, and the ids give 0, 1 and 3; only 0 and 3 are in both.
		assertEquals(set(0, 3), api.filterOids(file, new String[] { "1022203" }, null, new String[] { "1101", "1102", "1103" }));
		// Source 77 gives 0 and 1, and the ids give 0 and 2, so the overlap is 0.
		assertEquals(set(0), api.filterOids(file, null, new String[] { "77" }, new String[] { "1101", "1106" }));
	}

	private static Set<Integer> set(Integer... positions) {
		return new HashSet<>(Arrays.asList(positions));
	}
}
