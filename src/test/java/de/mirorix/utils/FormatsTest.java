/*
 * Checks the app's text formatters by calling the static methods of WeatherFormat, TimeFormat,
 * UnitUtils and DateParser with fixed inputs and comparing the exact strings, nulls or millisecond
 * values they return. Where the output depends on the default locale, the test sets that locale
 * itself and puts the old one back afterwards. The date cases build their expected instants with
 * Calendar in the default time zone, so they do not depend on the zone the tests run in.
 */
package de.mirorix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.start.AppTestRunner;

import java.util.Calendar;
import java.util.Locale;

/** The formats of the details pages and the weather: temperatures, durations, lengths, dates. */
@RunWith(AppTestRunner.class)
public class FormatsTest {

	@Test
	public void weatherValues() {
		assertEquals("-6 °C", WeatherFormat.getTemperature(-6));
		// An amount of zero or less has no number to show, so it becomes the dash placeholder
		// instead of "0 mm".
		assertEquals("- mm", WeatherFormat.getPrecipitation(0f));
		assertEquals("- mm", WeatherFormat.getPrecipitation(-1f));
		// The decimal separator follows the default locale, so Germany is set to get the comma.
		// The finally block restores the previous default even when an assertion fails, so later
		// tests keep their locale.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			assertEquals("6,5 mm", WeatherFormat.getPrecipitation(6.5f));
			// 0.06 is rounded to one decimal, 0.1, so a small positive amount still shows a number
			// and not the dash.
			assertEquals("0,1 mm", WeatherFormat.getPrecipitation(0.06f));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void durationsInTheirThreeForms() {
		// HH_MM_h takes minutes: 150 is 2 h 30 min, written "2:30 h". Full hours drop the minutes,
		// less than an hour gives minutes only, and zero gives an empty string.
		assertEquals("2:30 h", TimeFormat.format(TimeFormat.Format.HH_MM_h, 150));
		assertEquals("2 h", TimeFormat.format(TimeFormat.Format.HH_MM_h, 120));
		assertEquals("45 min", TimeFormat.format(TimeFormat.Format.HH_MM_h, 45));
		assertEquals("", TimeFormat.format(TimeFormat.Format.HH_MM_h, 0));

		// rounded to whole minutes first
		assertEquals("1 h 30 min", TimeFormat.format(TimeFormat.Format.HH_h_MM_min, 89.6));
		// 89.6 rounds to 90 minutes, so "1 h 30 min". Full hours drop the minutes part, but zero
		// still shows "0 min", unlike the empty string of HH_MM_h.
		assertEquals("3 h", TimeFormat.format(TimeFormat.Format.HH_h_MM_min, 180));
		assertEquals("0 min", TimeFormat.format(TimeFormat.Format.HH_h_MM_min, 0));

		// The long German form uses "Stunde" and "Minute" for 1 and the plural otherwise. When no
		// minutes are left, the hour part keeps its trailing space, as 60 shows.
		assertEquals("2 Stunden 30 Minuten", TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, 150));
		assertEquals("1 Stunde ", TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, 60));
		assertEquals("1 Stunde 1 Minute", TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, 61));
		assertEquals("45 Minuten", TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, 45));
	}

	@Test
	public void lengthsAndDistances() {
		// 1000 m already shows in kilometres with one decimal, so 1549 m gives 1.5 km. 480.4 m
		// stays in whole metres.
		assertEquals("7.1 km", UnitUtils.getReadableDistance(7100));
		assertEquals("1.5 km", UnitUtils.getReadableDistance(1549));
		assertEquals("1.0 km", UnitUtils.getReadableDistance(1000));
		assertEquals("480 m", UnitUtils.getReadableDistance(480.4));
		// nothing to show below half a metre
		assertNull(UnitUtils.getReadableDistance(0.4));
		// Negative input also gives null, so callers get either a string or null.
		assertNull(UnitUtils.getReadableDistance(-20));

		// A missing own position gives the fixed text "Keine Angabe", not null as
		// getReadableDistance does.
		assertEquals("Keine Angabe", UnitUtils.getRoundedDistanceString(null, new Location("poi")));
		Location here = new Location("gps");
		here.setLatitude(47.2692);
		here.setLongitude(11.4041);
		// The longitude is the same as here, so the distance runs north to south only: 0.009
		// degrees of latitude at about 111 km per degree is about 1.0 km.
		Location there = new Location("poi");
		there.setLatitude(47.2782);
		there.setLongitude(11.4041);
		// 0.009° of latitude: about 1 km
		assertEquals("1.0 km", UnitUtils.getRoundedDistanceString(here, there));
	}

	@Test
	public void datesOfTheApiAndTheirReadableForms() throws Exception {
		// An API date-time is shown as day.month.year. A string already in that readable form, or
		// null, gives null.
		assertEquals("02.08.2026", DateParser.getReadableDateString("2026-08-02T08:00:00"));
		assertNull(DateParser.getReadableDateString("02.08.2026"));
		assertNull(DateParser.getReadableDateString(null));
		// A string that cannot be parsed gives 0 and not an exception.
		assertEquals(0L, DateParser.getDateFromString("gestern"));

		Calendar time = Calendar.getInstance();
		// clear() zeroes every field, including the milliseconds, so the expected instant is
		// exactly 09:30:00.000 local time. The parser must give that instant for the string
		// without a zone.
		time.clear();
		time.set(2026, Calendar.DECEMBER, 14, 9, 30, 0);
		assertEquals(time.getTimeInMillis(), DateParser.getDateFromString("2026-12-14T09:30:00"));
		assertEquals("14.12.2026", DateParser.getReadableDateString(time.getTimeInMillis()));
		// written with a literal Z, read back in the same time zone
		assertEquals("2026-12-14T09:30:00Z", DateParser.fromMillis(time.getTimeInMillis()));
		assertEquals(time.getTimeInMillis(), DateParser.toCalendar("2026-12-14T09:30:00Z").getTimeInMillis());
	}
}
