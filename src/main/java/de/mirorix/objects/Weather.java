/*
 * Holds a parsed weather forecast and answers questions about today, taken as the day with the
 * earliest date rather than the first one in the list. Validity needs an "ok" response status and
 * a forecast generated less than three hours ago. Each day and period shares WeatherDescription,
 * which turns a condition code into a drawable id by reflection and then into a Base64 PNG string,
 * caching both.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.ImageLoader;
import de.mirorix.utils.ImageUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.WeatherFormat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Weather {
	private Forecast forecast;
	private Response response;

	public boolean isValid() {
		return response != null && response.isValid() && forecast != null && forecast.isUpToDate();
	}

	public boolean hasForecast() {
		return getToday().hasForecast();
	}

	public String getForecast() {
		return getToday().getForecast();
	}

	public String getMaxTemperature() {
		return getToday().getMaxTemperature();
	}

	public String getMinTemperature() {
		return getToday().getMinTemperature();
	}

	public boolean hasImage() {
		// Relies on getImageString yielding an empty string when no drawable exists for the code.
		return !getToday().getImageString().equals("");
	}

	public String getImageString() {
		return getToday().getImageString();
	}

	public int getCountOfDays() {
		return forecast.getCountOfDays();
	}

	public DayDescription getDay(int i) {
		// Indexes the list in its stored order, unlike getToday, which searches by date.
		return forecast.getDay(i);
	}

	private DayDescription getToday() {
		return forecast.getEarliestDay();
	}

	public class WeatherDescription {
		private String code;
		private String date;
		private String text;
		private int cloudCoverage;
		private float precipitation;
		private float snowFallTotal;
		private int snowLine;
		private int windSpeed;
		private String windDirection;
		private int mImageId;
		private String mImageString;
		private String label;

		public String getLabel() {
			// A null label comes back as an empty string.
			return label != null ? label : "";
		}

		public CharSequence getDateString() {
			final long time = getTime();
			return DateParser.getReadableDayOfWeekString(time) + ", " + DateParser.getReadableDateString(time);
		}

		public String getTimeOfDayString() {
			final long time = getTime();
			return DateParser.getReadableDateString(time);
		}

		public long getTime() {
			return DateParser.getDateFromString(date);
		}

		public boolean hasForecast() {
			return text != null && !text.trim().equals("");
		}

		public String getForecast() {
			return text;
		}

		public int getImageId() {
			String imageLookup = "";
			// Zero doubles as "not yet resolved", so a failed lookup is retried on each call.
			if (mImageId == 0) {
				if (code != null) {
					// Puts an underscore before each of S, N, C, O, R and L and lowercases it, so
					// "SC" becomes "_s_c"; the leading underscore is then cut, giving "s_c".
					imageLookup = code.replace("S", "_s").replace("N", "_n").replace("C", "_c").replace("O", "_o")
							.replace("R", "_r").replace("L", "_l");
				}
				if (imageLookup.startsWith("_")) imageLookup = imageLookup.substring(1);
				mImageId = 0;
				try {
					@SuppressWarnings("rawtypes")
					Class res = R.drawable.class;
					// Reads the static int field of that name from R.drawable; an unknown name, or
					// the empty name that a null code produces, throws and leaves the id at 0.
					Field field = res.getField(imageLookup);
					mImageId = field.getInt(null);
				} catch (Exception e) {
					mImageId = 0;
					Log.e(getClass(),
							"resource could not be found: " + imageLookup + ".png - " + e.getMessage());
				}
			}
			return mImageId;
		}

		public String getImageString() {
			// Resolves the image id first; if no image can be found, the cached result is an
			// empty string, and that empty string is then kept.
			if (mImageString == null) mImageString = getImageId() > 0 ? ImageUtils
					.getBase64EncodedPngString(ImageLoader.getImage(mImageId)) : "";
			return mImageString;
		}
	}

	public class PeriodDescription extends WeatherDescription {
		private int temperature;

		public String getTemperature() {
			return WeatherFormat.getTemperature(temperature);
		}
	}

	public class DayDescription extends WeatherDescription {
		private Temperature temperature;
		private PeriodDescription[] periods;

		public String getMaxTemperature() {
			return WeatherFormat.getTemperature(temperature.high);
		}

		public String getMinTemperature() {
			return WeatherFormat.getTemperature(temperature.low);
		}

		public List<PeriodDescription> getPeriods() {
			// The array-backed list has a fixed size.
			return periods != null ? Arrays.asList(periods) : new ArrayList<PeriodDescription>();
		}
	}

	private class Temperature {
		private int high;
		private int low;
	}

	private class Forecast {
		private String forecast_generated;
		private ArrayList<DayDescription> days;

		public DayDescription getDay(int i) {
			return days.get(i);
		}

		public DayDescription getEarliestDay() {
			DayDescription earliest = null;
			// Ties keep the first day, since only a strictly earlier time replaces it; the result
			// is null when there are no days.
			if (days != null && days.size() > 0) for (DayDescription d : days)
				if (earliest == null || d.getTime() < earliest.getTime()) earliest = d;
			return earliest;
		}

		public boolean isUpToDate() {
			final long ttl = 1000L * 60 * 60 * 3; // time to live = 3h
			final long now = System.currentTimeMillis();
			final long date = forecast_generated != null ? DateParser.getDateFromString(forecast_generated) : 0L;
			// The forecast must be strictly newer than three hours, so one generated at 9:00 is
			// valid until just before 12:00; a missing timestamp becomes 0 and so is stale.
			return date + ttl > now;
		}

		public int getCountOfDays() {
			return days != null ? days.size() : 0;
		}
	}

	private class Response {
		private String status;

		public boolean isValid() {
			return status != null && status.equals("ok");
		}
	}
}
