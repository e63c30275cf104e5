/*
 * Parses hand-built weather JSON into Weather and checks three things: when the answer counts as
 * valid, which day is treated as today, and which drawable each sky code maps to. The weather and
 * day helpers build the JSON; the generation time is derived from the current clock so that the
 * age check is relative to now.
 */
package de.mirorix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppTestRunner;
import de.mirorix.utils.DateParser;

/** The weather answer: when it counts as valid, which day is today, and the pictures of the sky codes. */
@RunWith(AppTestRunner.class)
public class WeatherTest {

	/**
	 * One hour in milliseconds, matching the unit of System.currentTimeMillis.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	private static Weather weather(String status, long generated, String days) {
		// forecast_generated is written by DateParser.fromMillis with its "Z" removed.
		return new Gson().fromJson("{\"response\": {\"status\": \"" + status + "\"}, \"forecast\": {\"forecast_generated\": \""
				+ DateParser.fromMillis(generated).replace("Z", "") + "\", \"days\": [" + days + "]}}", Weather.class);
	}

	private static String day(String date, String code, int high, int low, String periods) {
		// The text field repeats the code, so the forecast text can be checked against the code.
		return "{\"date\": \"" + date + "\", \"code\": \"" + code + "\", \"text\": \"" + code + "\", \"temperature\": {\"high\": " + high
				+ ", \"low\": " + low + "}, \"periods\": [" + periods + "]}";
	}

	@Test
	public void validWhileOkAndAtMostThreeHoursOld() {
		long now = System.currentTimeMillis();
		String days = day("2026-12-14T00:00:00", "S", 5, -6, "");
		// One hour old with status ok is valid.
		assertTrue(weather("ok", now - HOUR, days).isValid());
		// Three hours and one minute old is no longer valid.
		assertFalse(weather("ok", now - 3 * HOUR - 60000, days).isValid());
		assertFalse(weather("error", now, days).isValid());
		// Without a response status, or without forecast_generated, the answer is never valid.
		assertFalse(new Gson().fromJson("{\"forecast\": {\"days\": [" + days + "]}}", Weather.class).isValid());
		assertFalse(new Gson().fromJson("{\"response\": {\"status\": \"ok\"}, \"forecast\": {\"days\": [" + days + "]}}", Weather.class).isValid());
	}

	@Test
	public void todayIsTheEarliestDayWhateverTheOrder() {
		// The 15th is listed before the 14th, yet today's values (5, -6, SC) are those of the
		// 14th.
		Weather weather = weather("ok", System.currentTimeMillis(),
				day("2026-12-15T00:00:00", "CR", 2, -4, "") + ", " + day("2026-12-14T00:00:00", "SC", 5, -6, ""));
		assertEquals("5 °C", weather.getMaxTemperature());
		assertEquals("-6 °C", weather.getMinTemperature());
		assertEquals("SC", weather.getForecast());
		assertEquals(2, weather.getCountOfDays());
		// getDay keeps the JSON order: day 0 is still the 15th, with a high of 2.
		assertEquals("2 °C", weather.getDay(0).getMaxTemperature());
	}

	@Test
	public void skyCodesNameTheirPictures() {
		String periods = "";
		String[] codes = { "S", "SC", "C", "O", "CR", "OR", "CRL", "N", "NC", "X" };
		for (String code : codes) {
			// Builds one period per code, all at the same time and with temperature 3.
			periods += (periods.isEmpty() ? "" : ", ") + "{\"date\": \"2026-12-14T09:00:00\", \"code\": \"" + code + "\", \"temperature\": 3}";
		}
		Weather.DayDescription day = weather("ok", System.currentTimeMillis(), day("2026-12-14T00:00:00", "S", 5, -6, periods)).getDay(0);
		int[] pictures = { R.drawable.s, R.drawable.s_c, R.drawable.c, R.drawable.o, R.drawable.c_r, R.drawable.o_r, R.drawable.c_r_l,
				R.drawable.n, R.drawable.n_c, 0 };
		for (int i = 0; i < codes.length; i++) {
			// The code is passed as the assertion message, so a failure names the code that broke.
			assertEquals(codes[i], pictures[i], day.getPeriods().get(i).getImageId());
		}
		// A period's plain number is shown as "3 °C".
		assertEquals("3 °C", day.getPeriods().get(0).getTemperature());
	}
}
