// Content API stand-in: the weather forecast that the content API gives for an object
// (/api/project/<project>/weather/<object id>), worked out from the outlook of the object's
// forecast area (weather.json, by region) for the object's altitude and from today on.
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class WeatherApi {

	private static final String[] PERIOD_LABELS = { "Vormittag", "Nachmittag", "Abend", "Nacht" };
	private static final int[] PERIOD_HOURS = { 9, 15, 19, 23 };
	/** Where each period's temperature lies between the day's low (0) and high (1). */
	private static final double[] PERIOD_WARMTH = { 0.6, 1.0, 0.5, 0.0 };
	/** The snow line lies this far below the freezing level of the day's mean temperature. */
	private static final int SNOW_LINE_BELOW_FREEZING_LEVEL = 300;
	/** How near (km) a point of a tour's track must lie to an object to give it its altitude. */
	private static final double NEAR_KM = 1.5;

	private final ContentData mData;
	private final JsonObject mWeather;

	WeatherApi(ContentData data) {
		mData = data;
		mWeather = ContentData.load("weather.json");
	}

	/** {"response": {"status"}, "forecast": {"forecast_generated", "days": [...]}}; unknown objects and places without a forecast area: not found. */
	ContentApi.Answer forecast(String objectId) {
		JsonObject o = mData.objects.get(objectId);
		JsonObject area = o == null ? null : area(o);
		if (area == null) {
			return ContentApi.Answer.notFound();
		}
		int reference = area.get("referenceAltitude").getAsInt();
		int altitude = altitude(o, reference);
		double lapse = mWeather.get("lapseRatePer100m").getAsDouble();
		double shift = -lapse * (altitude - reference) / 100.0;

		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		JsonArray days = new JsonArray();
		JsonArray outlook = area.getAsJsonArray("days");
		for (int i = 0; i < outlook.size(); i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			JsonObject d = outlook.get(i).getAsJsonObject();
			double highAtReference = d.get("high").getAsDouble();
			double lowAtReference = d.get("low").getAsDouble();
			int high = (int) Math.round(highAtReference + shift);
			int low = (int) Math.round(lowAtReference + shift);
			double precipitation = d.get("precipitation").getAsDouble();
			double freezingLevel = reference + (highAtReference + lowAtReference) / 2 / lapse * 100;
			int snowLine = (int) Math.round((freezingLevel - SNOW_LINE_BELOW_FREEZING_LEVEL) / 100) * 100;
			boolean snow = precipitation > 0 && altitude >= snowLine;

			String sky = d.get("sky").getAsString();
			JsonObject json = description(sky, day, i == 0 ? "Heute" : i == 1 ? "Morgen" : format("EEEE", day), snow);
			json.addProperty("text", json.get("text").getAsString()
					+ (precipitation > 0 ? " Schneefallgrenze bei " + snowLine + " m." : ""));
			json.addProperty("cloudCoverage", d.get("cloudCoverage").getAsInt());
			json.addProperty("precipitation", precipitation);
			json.addProperty("snowFallTotal", snow ? precipitation : 0);
			json.addProperty("snowLine", snowLine);
			json.addProperty("windSpeed", d.get("windSpeed").getAsInt());
			json.addProperty("windDirection", d.get("windDirection").getAsString());
			JsonObject temperature = new JsonObject();
			temperature.addProperty("high", high);
			temperature.addProperty("low", low);
			json.add("temperature", temperature);

			JsonArray periods = new JsonArray();
			JsonArray periodSkies = d.getAsJsonArray("periods");
			for (int p = 0; p < periodSkies.size() && p < PERIOD_LABELS.length; p++) {
				Calendar time = (Calendar) day.clone();
				time.set(Calendar.HOUR_OF_DAY, PERIOD_HOURS[p]);
				String periodSky = periodSkies.get(p).getAsString();
				if (PERIOD_HOURS[p] >= 21) {
					// at night the sun is not out: a clear sky is a clear night
					periodSky = periodSky.replace('S', 'N');
				}
				JsonObject period = description(periodSky, time, PERIOD_LABELS[p], snow);
				period.addProperty("temperature", (int) Math.round(low + PERIOD_WARMTH[p] * (high - low)));
				periods.add(period);
			}
			json.add("periods", periods);
			days.add(json);
		}

		Calendar generated = Calendar.getInstance();
		generated.set(Calendar.MINUTE, 0);
		generated.set(Calendar.SECOND, 0);
		JsonObject forecast = new JsonObject();
		forecast.addProperty("forecast_generated", format("yyyy-MM-dd'T'HH:mm:ss", generated));
		forecast.add("days", days);
		JsonObject response = new JsonObject();
		response.addProperty("status", "ok");
		JsonObject answer = new JsonObject();
		answer.add("response", response);
		answer.add("forecast", forecast);
		return ContentApi.Answer.json(answer);
	}

	/** The forecast area of the first of the object's regions (or of the regions above them) that has one. */
	private JsonObject area(JsonObject o) {
		JsonObject areas = mWeather.getAsJsonObject("areas");
		List<String> regions = new ArrayList<>(mData.regionIds(o));
		for (int i = 0; i < regions.size(); i++) {
			if (areas.has(regions.get(i))) {
				return areas.getAsJsonObject(regions.get(i));
			}
			ContentData.Region r = mData.regions.get(regions.get(i));
			if (r != null) {
				regions.addAll(r.parents);
			}
		}
		return null;
	}

	/**
	 * Where the forecast holds: a tour's highest point; for other objects, the altitude of the
	 * nearest point of a tour's track if one lies near, else the area's reference altitude.
	 */
	private int altitude(JsonObject o, int reference) {
		List<double[]> own = points(o);
		if (mData.type(o).equals("tour")) {
			double highest = Double.NEGATIVE_INFINITY;
			for (double[] p : own) {
				highest = p.length > 2 ? Math.max(highest, p[2]) : highest;
			}
			return highest > Double.NEGATIVE_INFINITY ? (int) Math.round(highest) : reference;
		}
		if (own.isEmpty()) {
			return reference;
		}
		double[] place = own.get(0);
		double nearest = NEAR_KM;
		int altitude = reference;
		for (JsonObject tour : mData.objects.values()) {
			if (!mData.type(tour).equals("tour")) {
				continue;
			}
			for (double[] p : points(tour)) {
				double km = distanceKm(place, p);
				if (p.length > 2 && km <= nearest) {
					nearest = km;
					altitude = (int) Math.round(p[2]);
				}
			}
		}
		return altitude;
	}

	/** The points of the object's geometry ("lon,lat[,alt] lon,lat[,alt] ..."). */
	static List<double[]> points(JsonObject o) {
		List<double[]> points = new ArrayList<>();
		JsonElement geometry = o.get("geometry");
		if (geometry != null) {
			for (String point : geometry.getAsString().trim().split("\\s+")) {
				String[] values = point.split(",");
				double[] p = new double[values.length];
				for (int i = 0; i < values.length; i++) {
					p[i] = Double.parseDouble(values[i]);
				}
				if (p.length >= 2) {
					points.add(p);
				}
			}
		}
		return points;
	}

	/** Great-circle distance of two points (lon, lat in degrees), in km. */
	static double distanceKm(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[1]), lat2 = Math.toRadians(b[1]);
		double dLat = lat2 - lat1, dLon = Math.toRadians(b[0] - a[0]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}

	/** code, date, label and text of a day or a period. */
	private static JsonObject description(String code, Calendar time, String label, boolean snow) {
		JsonObject json = new JsonObject();
		json.addProperty("code", code);
		json.addProperty("date", format("yyyy-MM-dd'T'HH:mm:ss", time));
		json.addProperty("label", label);
		json.addProperty("text", text(code, snow));
		return json;
	}

	/** "Heiter bis wolkig.", "Bewölkt, Regen und Gewitter." ... from the letters of the code. */
	static String text(String code, boolean snow) {
		String sky = code.replace("R", "").replace("L", "");
		String text;
		switch (sky) {
			case "S":
				text = "sonnig";
				break;
			case "N":
				text = "klar";
				break;
			case "SC":
				text = "heiter bis wolkig";
				break;
			case "NC":
				text = "teils bewölkt";
				break;
			case "O":
				text = "bedeckt";
				break;
			default:
				text = "bewölkt";
				break;
		}
		if (code.contains("R")) {
			text += snow ? ", Schneefall" : ", Regen";
		}
		if (code.contains("L")) {
			text += " und Gewitter";
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1) + ".";
	}

	private static String format(String pattern, Calendar time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.GERMAN);
		format.setTimeZone(time.getTimeZone());
		return format.format(time.getTime());
	}
}
