// Content API stand-in: the geocoding service (http://maps.googleapis.com/maps/api/geocode/json,
// mapped here by stubs/server/hosts), answering from its own list of places (places.json):
//   address=<text>   the places whose name or address (street, number, postal code, locality and
//                    its part) holds every word of the text (umlauts and case aside), a place named
//                    just so first, then those with more of the words in their name
//   latlng=<lat>,<lon>  the places nearest to the point, nearest first, within 10 km
// {"status": "OK" | "ZERO_RESULTS" | "INVALID_REQUEST", "results": [{"formatted_address",
// "geometry": {"location": {"lat", "lng"}}, "address_components": [{"long_name", "short_name",
// "types"}], "types"}]}, the first component naming the place, the others its address.
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Results carry only formatted_address, geometry.location, address_components and types, unlike
 * Google's geocoding service, whose results also hold a place_id and a geometry with location_type
 * and viewport.
 */
final class GeocodingApi {

	/** Farthest a place may be from the point of a reverse lookup, in metres. */
	private static final double REVERSE_RADIUS = 10000;
	private static final int REVERSE_RESULTS = 5;

	private final JsonObject mData;
	private final List<JsonObject> mPlaces = new ArrayList<>();

	GeocodingApi() {
		mData = ContentData.load("places.json");
		for (JsonElement e : mData.getAsJsonArray("places")) {
			mPlaces.add(e.getAsJsonObject());
		}
	}

	boolean handles(List<String> path) {
		return path.equals(List.of("maps", "api", "geocode", "json"));
	}

	/**
	 * Only address and latlng are read, and key, language, region, bounds and components are
	 * ignored here, unlike Google, which answers REQUEST_DENIED to a request without a key and
	 * applies the other parameters.
	 */
	ContentApi.Answer answer(List<String> path, Map<String, String> query) {
		List<JsonObject> found;
		if (query.containsKey("address") && !query.get("address").isBlank()) {
			found = byName(query.get("address"));
		} else if (query.containsKey("latlng") && query.get("latlng").matches("-?[\\d.]+,-?[\\d.]+")) {
			String[] latLng = query.get("latlng").split(",");
			found = nearest(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
		} else {
			JsonObject answer = new JsonObject();
			answer.addProperty("status", "INVALID_REQUEST");
			answer.add("results", new JsonArray());
			return ContentApi.Answer.json(answer);
		}

		JsonArray results = new JsonArray();
		for (JsonObject place : found) {
			results.add(result(place));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		answer.add("results", results);
		return ContentApi.Answer.json(answer);
	}

	private List<JsonObject> byName(String address) {
		List<String> words = new ArrayList<>();
		for (String w : fold(address).split(" ")) {
			if (!w.isEmpty()) {
				words.add(w);
			}
		}
		List<JsonObject> found = new ArrayList<>();
		List<Integer> inName = new ArrayList<>();
		for (JsonObject place : mPlaces) {
			String name = fold(place.get("name").getAsString());
			String text = " " + name + " " + fold(String.join(" ", field(place, "street"), field(place, "number"),
					field(place, "postalCode"), field(place, "locality"), field(place, "sublocality"))) + " ";
			int hits = 0;
			boolean all = true;
			for (String w : words) {
				// A place must hold every word of the query, so one extra or misspelt word gives
				// ZERO_RESULTS here, where Google still returns its best guess flagged
				// partial_match.
				all &= text.contains(w);
				hits += (" " + name + " ").contains(" " + w) ? 1 : 0;
			}
			if (all) {
				// a name that is just the words first, then by the words in the name
				int rank = hits * 2 + (name.equals(String.join(" ", words)) ? 100 : 0);
				int at = 0;
				while (at < found.size() && inName.get(at) >= rank) {
					at++;
				}
				found.add(at, place);
				inName.add(at, rank);
			}
		}
		return found;
	}

	private List<JsonObject> nearest(double lat, double lon) {
		List<JsonObject> near = new ArrayList<>();
		for (JsonObject place : mPlaces) {
			// Only places within 10 km, at most five, are returned here, unlike Google's reverse
			// lookup, which also returns the locality, regions and country that contain the point.
			if (distance(place, lat, lon) <= REVERSE_RADIUS) {
				near.add(place);
			}
		}
		near.sort(Comparator.comparingDouble(p -> distance(p, lat, lon)));
		return near.subList(0, Math.min(REVERSE_RESULTS, near.size()));
	}

	private static double distance(JsonObject place, double lat, double lon) {
		return WayNetwork.distance(lat, lon, place.get("lat").getAsDouble(), place.get("lon").getAsDouble());
	}

	private JsonObject result(JsonObject place) {
		String name = place.get("name").getAsString();
		String type = place.get("type").getAsString();
		JsonArray components = new JsonArray();
		components.add(component(name, name, firstTypes(type)));
		if (place.has("number")) {
			components.add(component(field(place, "number"), field(place, "number"), "street_number"));
		}
		if (place.has("street")) {
			components.add(component(field(place, "street"), field(place, "street"), "route"));
		}
		if (place.has("sublocality")) {
			components.add(component(field(place, "sublocality"), field(place, "sublocality"), "sublocality", "political"));
		}
		if (!type.equals("locality")) {
			components.add(component(field(place, "locality"), field(place, "locality"), "locality", "political"));
		}
		components.add(component(field(place, "district"), field(place, "district"), "administrative_area_level_2", "political"));
		String admin = mData.get("adminArea").getAsString();
		components.add(component(admin, admin, "administrative_area_level_1", "political"));
		components.add(component(mData.get("country").getAsString(), mData.get("countryCode").getAsString(), "country", "political"));
		components.add(component(field(place, "postalCode"), field(place, "postalCode"), "postal_code"));

		// "name, street number, postal code locality, country"; a locality just by its postal code
		StringBuilder formatted = new StringBuilder(type.equals("locality") ? "" : name + ", ");
		if (place.has("street")) {
			formatted.append(field(place, "street")).append(place.has("number") ? " " + field(place, "number") : "").append(", ");
		}
		formatted.append(field(place, "postalCode")).append(' ').append(field(place, "locality"));
		formatted.append(", ").append(mData.get("country").getAsString());

		JsonObject location = new JsonObject();
		location.addProperty("lat", place.get("lat").getAsDouble());
		location.addProperty("lng", place.get("lon").getAsDouble());
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);

		JsonObject result = new JsonObject();
		result.addProperty("formatted_address", formatted.toString());
		result.add("geometry", geometry);
		result.add("address_components", components);
		result.add("types", components.get(0).getAsJsonObject().get("types").deepCopy());
		return result;
	}

	private static String[] firstTypes(String type) {
		switch (type) {
			case "locality":
			case "neighborhood":
				return new String[] { type, "political" };
			case "route":
				return new String[] { type };
			default:
				return new String[] { type, "establishment" };
		}
	}

	private static JsonObject component(String longName, String shortName, String... types) {
		JsonObject component = new JsonObject();
		component.addProperty("long_name", longName);
		component.addProperty("short_name", shortName);
		JsonArray array = new JsonArray();
		for (String t : types) {
			array.add(t);
		}
		component.add("types", array);
		return component;
	}

	private static String field(JsonObject place, String name) {
		return place.has(name) ? place.get(name).getAsString() : "";
	}

	/** Lower case, umlauts spelt out, other accents and punctuation dropped, single spaces. */
	static String fold(String text) {
		String s = text.toLowerCase(Locale.GERMAN).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
		s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return s.replaceAll("[^a-z0-9]+", " ").trim();
	}
}
