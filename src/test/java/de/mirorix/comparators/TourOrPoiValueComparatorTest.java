/*
 * Checks the comparator that each value tab of DetailListTabType returns, one tab at a time, on
 * tours, offers and ski resorts built with served(). The static sorted() helper copies its input,
 * sorts the copy with the tab's comparator and returns the ids. That keeps the shared TOURS list
 * in its order, and other test classes reuse the helper.
 */
package de.mirorix.comparators;

import static de.mirorix.api.ServedObjects.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.fragments.IDetailListFragment.DetailListTabType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What each value tab of an object list sorts by (DetailListTabType.getComparator). */
@RunWith(AppTestRunner.class)
public class TourOrPoiValueComparatorTest {

	/**
	 * Four tours whose time, ranking, length and difficulty give a different order on every tab.
	 * For example, the durations 105, 150 and 210 with D lacking one give A, B, C, D.
	 */
	private static final List<TourOrPoi> TOURS = Arrays.asList(
			served("tour", "A", "Von der Hungerburg zur Arzler Alm", "'time':{'min':105},'ranking':62,'length':4800,'rating':{'difficulty':2}"),
			served("tour", "B", "Zirbenweg am Patscherkofel", "'time':{'min':150},'ranking':88,'length':7100,'rating':{'difficulty':1}"),
			served("tour", "C", "Rangger Köpfl von Oberperfuss", "'time':{'min':210},'ranking':55,'length':3200,'rating':{'difficulty':3}"),
			// no time and no rating
			served("tour", "D", "Hafelekarspitze über den Goetheweg", "'ranking':91,'length':5400"));

	@Test
	public void tourTabsSortByDurationRankingLengthAndDifficulty() {
		// shortest first, tours without a time last
		assertEquals(Arrays.asList("A", "B", "C", "D"), sorted(TOURS, DetailListTabType.DURATION));
		// best first
		assertEquals(Arrays.asList("D", "B", "A", "C"), sorted(TOURS, DetailListTabType.RANKING));
		// Shortest first: 3200, 4800, 5400, 7100.
		assertEquals(Arrays.asList("C", "A", "D", "B"), sorted(TOURS, DetailListTabType.LENGTH));
		// D has no rating, so its place is left open by removing it before the comparison; B, A, C
		// follow difficulty 1, 2, 3.
		List<String> byDifficulty = sorted(TOURS, DetailListTabType.DIFFICULTY);
		byDifficulty.remove("D");
		assertEquals(Arrays.asList("B", "A", "C"), byDifficulty);
		// the map and the overflow tab do not sort
		assertNull(DetailListTabType.MAP.getComparator());
		assertNull(DetailListTabType.MORE.getComparator());
	}

	@Test
	public void offersSortByPriceAndSkiresortsByDepthOfSnow() {
		List<TourOrPoi> offers = Arrays.asList(
				served("offer", "1401", "Wanderwoche im Innsbrucker Mittelgebirge", "'geometry':'11.4106,47.2311','price':590,'priceText':'590 €'"),
				served("offer", "1402", "Geführte Sonnenaufgangswanderung", "'geometry':'11.3797,47.3073','price':35,'priceText':'35 €'"),
				served("offer", "1403", "Kräuterwanderung", "'geometry':'11.4300,47.2431','price':120,'priceText':'120 €'"));
		// Lowest price first: 35, 120, 590.
		assertEquals(Arrays.asList("1402", "1403", "1401"), sorted(offers, DetailListTabType.PRICE));

		List<TourOrPoi> resorts = Arrays.asList(
				served("skiresort", "1601", "Skigebiet Patscherkofel", "'geometry':'11.4617,47.2089','skiresort':{'opened':true,'snow':{'snowfallTotalTop':85}}"),
				served("skiresort", "1602", "Skigebiet ohne Schneebericht", "'geometry':'11.3800,47.3100','skiresort':{'opened':false}"),
				served("skiresort", "1603", "Skigebiet Axamer Lizum", "'geometry':'11.3030,47.1950','skiresort':{'opened':true,'snow':{'snowfallTotalTop':140}}"));
		// deepest snow first, resorts without snow report last
		assertEquals(Arrays.asList("1603", "1601", "1602"), sorted(resorts, DetailListTabType.DEPTHOFSNOW));
	}

	/**
	 * Arrays.asList lists have a fixed size. Copying into an ArrayList keeps the caller's order
	 * intact, and the returned list can have entries removed, as the difficulty check does.
	 */
	static List<String> sorted(List<TourOrPoi> objects, DetailListTabType tab) {
		List<TourOrPoi> list = new ArrayList<>(objects);
		Collections.sort(list, tab.getComparator());
		List<String> ids = new ArrayList<>();
		for (TourOrPoi t : list) {
			ids.add(t.getId());
		}
		return ids;
	}
}
