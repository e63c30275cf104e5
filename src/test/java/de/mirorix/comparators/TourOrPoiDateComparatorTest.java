/*
 * Checks the date tabs of DetailListTabType, newest first in both: DATE orders conditions by day
 * of inspection and LASTSNOWFALL orders ski resorts by last snowfall. The objects come from
 * served() with their JSON fields. The order is read through the sorted() helper of
 * TourOrPoiValueComparatorTest, which sorts a copy of the list.
 */
package de.mirorix.comparators;

import static de.mirorix.api.ServedObjects.served;
import static de.mirorix.comparators.TourOrPoiValueComparatorTest.sorted;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.fragments.IDetailListFragment.DetailListTabType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.util.Arrays;
import java.util.List;

/** Sorting by date, newest first: conditions by the day of inspection, ski resorts by the last snowfall. */
@RunWith(AppTestRunner.class)
public class TourOrPoiDateComparatorTest {

	@Test
	public void conditionsSortNewestInspectionFirstUndatedLast() {
		// Two conditions fall on the same day and differ only by the hour. One has no date, and
		// one has a date in a format other than the ISO form.
		List<TourOrPoi> conditions = Arrays.asList(
				served("condition", "1502", "Zirbenweg schneefrei", "'geometry':'11.4921,47.2151','dayOfInspection':'2026-11-24T08:00:00'"),
				served("condition", "1503", "Ohne Datum", "'geometry':'11.4000,47.3000'"),
				served("condition", "1501", "Goetheweg: Altschnee", "'geometry':'11.4024,47.3168','dayOfInspection':'2026-12-11T08:00:00'"),
				served("condition", "1504", "Datum unlesbar", "'geometry':'11.4000,47.3000','dayOfInspection':'11.12.2026'"),
				served("condition", "1505", "Arzler Alm: Weg vereist", "'geometry':'11.4133,47.2889','dayOfInspection':'2026-12-11T15:30:00'"));
		// the time of day counts; a missing and an unreadable date are alike and come last
		assertEquals(Arrays.asList("1505", "1501", "1502", "1503", "1504"), sorted(conditions, DetailListTabType.DATE));
		// compare gives 0 for the unreadable date and the missing one. Since Collections.sort is
		// stable, 1503 stays before 1504 as in the input.
		assertEquals(0, DetailListTabType.DATE.getComparator().compare(conditions.get(3), conditions.get(1)));
	}

	@Test
	public void skiresortsSortByLatestSnowfallFirst() {
		// A resort without a snow report and a plain poi are mixed in; neither has a last
		// snowfall.
		List<TourOrPoi> resorts = Arrays.asList(
				served("skiresort", "1601", "Skigebiet Patscherkofel", "'geometry':'11.4617,47.2089','skiresort':{'snow':{'lastSnowfall':'2026-11-28T00:00:00'}}"),
				served("skiresort", "1602", "Skigebiet ohne Schneebericht", "'geometry':'11.3800,47.3100','skiresort':{'opened':false}"),
				served("poi", "1201", "Hafelekarspitze", "'geometry':'11.3861,47.3125'"),
				served("skiresort", "1603", "Skigebiet Axamer Lizum", "'geometry':'11.3030,47.1950','skiresort':{'snow':{'lastSnowfall':'2026-12-02T00:00:00'}}"));
		// Both entries without a snowfall end last, 1602 before 1201 as in the input.
		assertEquals(Arrays.asList("1603", "1601", "1602", "1201"), sorted(resorts, DetailListTabType.LASTSNOWFALL));
	}
}
