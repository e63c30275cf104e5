/*
 * Builds TourOrPoi test objects from the same JSON shape the content API serves, and sends them
 * through the same path as web content: Gson parses the JSON into WebTourOrPoi, then transform()
 * turns it into a TourOrPoi. The JSON is written with single quotes, which are swapped for double
 * quotes before parsing. The short overload fixes the source and one region. The long one renders
 * any number of regions around the caller's own fields.
 */
package de.mirorix.api;

import com.google.gson.Gson;

import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.WebTourOrPoi;

/**
 * Tours and POIs as the app gets them: an object in the shape the content API serves it
 * (stubs/server/contentapi, {@code /oois/<ids>}), read by gson into WebTourOrPoi and transformed,
 * as OAApiV1.recieveTourOrPoisFromWeb does.
 */
public final class ServedObjects {

	private ServedObjects() {
	}

	/** An object of the given frontendtype from source 77 in region 1022201; a null title is left out. */
	public static TourOrPoi served(String frontendtype, String id, String title, String fields) {
		return served(frontendtype, id, title, fields, "77", "1022201");
	}

	/**
	 * An object with its own fields (JSON members, e.g. {@code length:4800,time:{min:105}}), category,
	 * regions and meta as the stand-in renders them.
	 */
	public static TourOrPoi served(String frontendtype, String id, String title, String fields, String sourceId,
			String... regionIds) {
		// Region entries are joined by commas, and the first gets none because the builder is
		// still empty. With no region ids the region array is left empty.
		StringBuilder regions = new StringBuilder();
		for (String regionId : regionIds) {
			regions.append(regions.length() == 0 ? "" : ",").append("{'id':'").append(regionId).append("','name':'Region'}");
		}
		// A null title and empty fields are both left out whole, so no stray comma appears.
		// Arguments are pasted in as they are, so they must contain no apostrophe: every single
		// quote becomes a double quote before parsing.
		String json = "{'id':'" + id + "','frontendtype':'" + frontendtype + "'" + (title == null ? "" : ",'title':'" + title + "'")
				+ (fields.isEmpty() ? "" : "," + fields)
				+ ",'category':{'id':'801','name':'Wandern','iconMapUrl':'http://res.static.example/icons/vendor/hike/hike.geocontent.png'}"
				+ ",'regions':{'region':[" + regions + "]}"
				+ ",'meta':{'source':{'id':'" + sourceId + "','name':'Wanderregion Innsbruck','favicon':{'id':'5901'}},"
				+ "'workflow':{'state':'published'},'date':{'lastModified':'2026-09-14T10:20:00'}}"
				+ ",'labels':{'top':false}}";
		return new Gson().fromJson(json.replace('\'', '"'), WebTourOrPoi.class).transform();
	}
}
