/*
 * Converts between date strings and times using three formats: a local-time format without zone
 * for parsing, a day.month.year format for display, and a UTC format with a literal Z. The two
 * shared formatters are static SimpleDateFormat objects, which are not thread-safe, so calls using
 * them should not run concurrently.
 */
package de.mirorix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateParser {

	private static SimpleDateFormat mDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN);
	private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

	public static String getReadableDateString(final String formattedDate) {
		if (formattedDate != null) {
			try {
				String date = formattedDate;
				// The string is read in the device's default time zone, since the pattern has no
				// zone field; null or unparseable input yields null.
				return mDateFormatter.format(mDateParser.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getReadableDateString(final long formattedDate) {
		return mDateFormatter.format(new Date(formattedDate));
	}

	public static String getReadableDayOfWeekString(final long time) {
		Calendar calendar = (Calendar) Calendar.getInstance().clone();
		calendar.setTimeInMillis(time);
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
	}

	public static long getDateFromString(final String formattedDate) {
		// Unparseable input returns 0, the same value as the epoch itself.
		long result = 0;
		try {
			Date date = mDateParser.parse(formattedDate);
			result = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String fromCalendar(final Calendar calendar) {
		Date date = calendar.getTime();
		return fromDate(date);
	}

	public static String fromMillis(final long millis) {
		Date date = new Date(millis);
		return fromDate(date);
	}

	private static String fromDate(final Date date) {
		// The 'Z' is literal text; the date is formatted in UTC so that it matches the marker.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(date);
	}

	/**
	 * Throws ParseException unless the text ends in a literal Z, as values produced by fromMillis
	 * or fromCalendar do.
	 */
	public static Calendar toCalendar(final String iso8601string) throws ParseException {
		Calendar calendar = GregorianCalendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = sdf.parse(iso8601string);
		calendar.setTime(date);
		return calendar;
	}

}
