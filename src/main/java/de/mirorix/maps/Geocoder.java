/*
 * Builds geocoding requests from coordinates or a place name, sends them through ApiRequest and
 * turns the JSON answer into platform Address objects. Both public methods share request, which
 * adds the device language, checks the answer's status and cuts the result list at maxResults.
 * toAddress maps one result's formatted address, coordinates and typed components onto Address
 * fields.
 */
package de.mirorix.maps;

import android.content.Context;
import android.location.Address;

import de.mirorix.api.ApiRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forward and reverse geocoding through the Google Geocoding web service, with the same calls as
 * the platform geocoder. A lookup without matches gives an empty list; an unreachable service or
 * an answer other than a result list throws an IOException.
 */
public class Geocoder {

	private static final String BASE_URL = "http://maps.googleapis.com/maps/api/geocode/";

	private Context mContext;

	public Geocoder(Context context) {
		mContext = context;
	}

	/**
	 * Addresses at or near the point, best match first.
	 */
	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		// The coordinates are joined by concatenating the doubles; for example, 47.26 and 11.39
		// give latlng=47.26,11.39.
		return request("latlng=" + latitude + "," + longitude, maxResults);
	}

	/**
	 * Places matching a free-text name or address, best match first.
	 */
	public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		// The name is URL-encoded as UTF-8, so spaces and special characters survive in the query;
		// the encoding error that URLEncoder declares is an IOException.
		return request("address=" + URLEncoder.encode(locationName, "UTF-8"), maxResults);
	}

	private List<Address> request(String query, int maxResults) throws IOException {
		Locale locale = Locale.getDefault();
		// The language comes from the default locale, so names in the answer follow the device
		// setting, for example de for a German locale.
		String request = "json?" + query + "&sensor=true&language=" + locale.getLanguage();
		JSONObject answer = ApiRequest.createGet(request).loadJson(mContext, BASE_URL);

		try {
			// ApiRequest reports its own failures under "status" as well, never as "OK".
			String status = answer.getString("status");
			List<Address> addresses = new ArrayList<Address>();
			if (status.equals("ZERO_RESULTS")) {
				return addresses;
			}
			if (!status.equals("OK")) {
				throw new IOException("geocoding failed: " + status);
			}

			JSONArray results = answer.getJSONArray("results");
			// Stops at maxResults; with a maxResults of zero or less the loop never runs and the
			// list stays empty.
			for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
				addresses.add(toAddress(results.getJSONObject(i), locale));
			}
			return addresses;
		} catch (JSONException e) {
			throw new IOException("invalid geocoding answer", e);
		}
	}

	/**
	 * The components come most specific first; the first one names the feature, as the platform
	 * geocoder does (a house number, street, place or peak).
	 */
	private static Address toAddress(JSONObject result, Locale locale) throws JSONException {
		Address address = new Address(locale);
		address.setAddressLine(0, result.optString("formatted_address", null));

		JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
		address.setLatitude(location.getDouble("lat"));
		address.setLongitude(location.getDouble("lng"));

		JSONArray components = result.getJSONArray("address_components");
		for (int i = 0; i < components.length(); i++) {
			JSONObject component = components.getJSONObject(i);
			String longName = component.getString("long_name");
			if (i == 0) {
				address.setFeatureName(longName);
			}

			JSONArray types = component.getJSONArray("types");
			// A component can carry several types, and each matching type sets its field; a later
			// component of the same type overwrites an earlier one.
			for (int k = 0; k < types.length(); k++) {
				String type = types.getString(k);
				if (type.equals("street_number")) {
					address.setSubThoroughfare(longName);
				} else if (type.equals("route")) {
					address.setThoroughfare(longName);
				} else if (type.equals("premise")) {
					address.setPremises(longName);
				} else if (type.equals("sublocality")) {
					address.setSubLocality(longName);
				} else if (type.equals("locality")) {
					address.setLocality(longName);
				} else if (type.equals("administrative_area_level_2")) {
					address.setSubAdminArea(longName);
				} else if (type.equals("administrative_area_level_1")) {
					address.setAdminArea(longName);
				} else if (type.equals("country")) {
					address.setCountryName(longName);
					address.setCountryCode(component.getString("short_name"));
				} else if (type.equals("postal_code")) {
					address.setPostalCode(longName);
				}
			}
		}
		return address;
	}
}
