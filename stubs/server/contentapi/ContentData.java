// Content API stand-in: the data set of the web content API (project, category trees, top tips,
// regions, tours, POIs, huts, offers, conditions, ski resorts, dynamic menus) and the lookups the
// API answers from it. Loaded from the JSON files beside this class (on the test class path).
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ContentData {

	/** Object fields that only the data set uses; the answers carry their nested forms instead. */
	private static final Set<String> INTERNAL_FIELDS = new HashSet<>(Arrays.asList(
			"category", "regions", "images", "lastModified", "author", "top", "inspectedDaysAgo", "createdBy"));

	/** Fields that hold text in the object's language. */
	private static final Set<String> TEXT_FIELDS = new HashSet<>(Arrays.asList(
			"title", "shortText", "longText", "directions", "gettingThere", "parking", "publicTransit", "tip",
			"equipment", "safetyGuidelines", "additionalInformation", "startingPointDescr", "destination",
			"riskDescription", "weatherDescription", "businessHours", "fee", "services", "terms", "priceText",
			"durationText"));

	/** The object types each list kind of /category/<id>/<kind> holds (huts are POIs there). */
	static final Map<String, List<String>> KIND_TYPES = new LinkedHashMap<>();
	static {
		KIND_TYPES.put("tours", Arrays.asList("tour"));
		KIND_TYPES.put("pois", Arrays.asList("poi", "hut"));
		KIND_TYPES.put("huts", Arrays.asList("hut"));
		KIND_TYPES.put("offers", Arrays.asList("offer"));
		KIND_TYPES.put("conditions", Arrays.asList("condition"));
		KIND_TYPES.put("skiresorts", Arrays.asList("skiresort"));
	}

	/** A category of one of the trees. */
	static final class Category {
		final String id, name, tag, icon, treeType;
		final Category parent;
		final List<Category> children = new ArrayList<>();

		Category(JsonObject json, String treeType, Category parent) {
			this.id = json.get("id").getAsString();
			this.name = json.get("name").getAsString();
			this.tag = str(json, "tag");
			this.icon = str(json, "icon");
			this.treeType = treeType;
			this.parent = parent;
		}

		/** This category's id and the ids of all categories below it. */
		Set<String> subtreeIds() {
			Set<String> ids = new HashSet<>();
			collect(this, ids);
			return ids;
		}

		private static void collect(Category c, Set<String> ids) {
			ids.add(c.id);
			for (Category child : c.children) {
				collect(child, ids);
			}
		}
	}

	/** A region with the regions below it (a region may sit under several parents). */
	static final class Region {
		final JsonObject json;
		final String id, name;
		final List<String> parents = new ArrayList<>();
		final List<Region> children = new ArrayList<>();

		Region(JsonObject json) {
			this.json = json;
			this.id = json.get("id").getAsString();
			this.name = json.get("name").getAsString();
			for (JsonElement p : json.getAsJsonArray("parents")) {
				parents.add(p.getAsString());
			}
		}
	}

	final JsonObject project;
	final List<String> languages = new ArrayList<>();
	/** Objects by id, in the data set's order. */
	final Map<String, JsonObject> objects = new LinkedHashMap<>();
	/** The roots of the category tree of each tree type (tour, poi, hut, offer, condition, skiresort). */
	final Map<String, List<Category>> trees = new LinkedHashMap<>();
	final Map<String, Category> categories = new LinkedHashMap<>();
	final JsonArray toptips;
	final Map<String, Region> regions = new LinkedHashMap<>();
	final JsonObject menus;
	final JsonObject pages;
	/** Titles of all images by id (objects' images and the project's own). */
	final Map<String, String> images = new LinkedHashMap<>();

	ContentData() {
		project = load("project.json");
		for (JsonElement l : project.getAsJsonArray("languages")) {
			languages.add(l.getAsString());
		}
		for (JsonElement i : project.getAsJsonArray("images")) {
			images.put(i.getAsJsonObject().get("id").getAsString(), str(i.getAsJsonObject(), "title"));
		}

		JsonObject cats = load("categories.json");
		for (String type : Arrays.asList("tour", "poi", "hut", "offer", "condition", "skiresort")) {
			List<Category> roots = new ArrayList<>();
			for (JsonElement e : cats.getAsJsonArray(type)) {
				roots.add(readCategory(e.getAsJsonObject(), type, null));
			}
			trees.put(type, roots);
		}
		toptips = cats.getAsJsonArray("toptips");

		for (JsonElement e : load("regions.json").getAsJsonArray("regions")) {
			Region r = new Region(e.getAsJsonObject());
			regions.put(r.id, r);
		}
		for (Region r : regions.values()) {
			for (String p : r.parents) {
				Region parent = regions.get(p);
				if (parent == null) {
					throw new IllegalStateException("region " + r.id + ": unknown parent " + p);
				}
				parent.children.add(r);
			}
		}

		for (JsonElement e : load("objects.json").getAsJsonArray("objects")) {
			JsonObject o = e.getAsJsonObject();
			String id = o.get("id").getAsString();
			if (!categories.containsKey(o.get("category").getAsString())) {
				throw new IllegalStateException("object " + id + ": unknown category " + o.get("category"));
			}
			for (JsonElement r : o.getAsJsonArray("regions")) {
				if (!regions.containsKey(r.getAsString())) {
					throw new IllegalStateException("object " + id + ": unknown region " + r);
				}
			}
			for (JsonElement i : o.getAsJsonArray("images")) {
				images.put(i.getAsJsonObject().get("id").getAsString(), str(i.getAsJsonObject(), "title"));
			}
			objects.put(id, o);
		}

		JsonObject m = load("menus.json");
		menus = m.getAsJsonObject("menus");
		pages = m.getAsJsonObject("pages");
	}

	private Category readCategory(JsonObject json, String type, Category parent) {
		Category c = new Category(json, type, parent);
		categories.put(c.id, c);
		if (json.has("category")) {
			for (JsonElement e : json.getAsJsonArray("category")) {
				c.children.add(readCategory(e.getAsJsonObject(), type, c));
			}
		}
		return c;
	}

	/** One of the stand-in's data files (contentapi/*.json on the class path). */
	static JsonObject load(String name) {
		try (InputStream in = ContentData.class.getResourceAsStream("/contentapi/" + name)) {
			if (in == null) {
				throw new IllegalStateException("contentapi/" + name + " is not on the class path");
			}
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	// ------------------------------------------------------------------ languages

	/** Whether texts in this language can be given: one of the project's languages, or any with fallback. */
	boolean textsAvailable(String lang, boolean fallback) {
		return lang == null || languages.contains(lang) || fallback;
	}

	// ------------------------------------------------------------------ dates

	private static SimpleDateFormat dateFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US);
	}

	/** When the object was last changed, in millis; a condition was changed when it was inspected. */
	long lastModified(JsonObject o) {
		if (o.has("inspectedDaysAgo")) {
			return inspectionTime(o);
		}
		try {
			return dateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(o.get("lastModified").getAsString()).getTime();
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A condition's inspection: the given number of days before now, at 8 o'clock. */
	private static long inspectionTime(JsonObject o) {
		long day = 24L * 60 * 60 * 1000;
		return atHour(System.currentTimeMillis() - o.get("inspectedDaysAgo").getAsInt() * day, 8);
	}

	/** That day, at the full hour given (local time). */
	static long atHour(long millis, int hour) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(java.util.Calendar.HOUR_OF_DAY, hour);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static String formatDate(long millis) {
		return dateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(millis));
	}

	/** Reads a date parameter as the app sends it ("yyyy-MM-ddTHH:mm:ssZ", local time) or as millis. */
	static Long parseDateParameter(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (value.matches("\\d+")) {
			return Long.parseLong(value);
		}
		for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				return dateFormat(pattern).parse(value).getTime();
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ objects

	String type(JsonObject o) {
		return o.get("frontendtype").getAsString();
	}

	Category category(JsonObject o) {
		return categories.get(o.get("category").getAsString());
	}

	List<String> regionIds(JsonObject o) {
		List<String> ids = new ArrayList<>();
		for (JsonElement r : o.getAsJsonArray("regions")) {
			ids.add(r.getAsString());
		}
		return ids;
	}

	/** Whether the object lies in the region or in one of the regions below it. */
	boolean inRegion(JsonObject o, String regionId) {
		Set<String> wanted = new HashSet<>();
		collectRegion(regions.get(regionId), wanted);
		for (String r : regionIds(o)) {
			if (wanted.contains(r)) {
				return true;
			}
		}
		return false;
	}

	/** The object's regions and every region above them (its provinces and countries), as the API lists them. */
	List<String> regionIdsWithParents(JsonObject o) {
		Set<String> ids = new java.util.LinkedHashSet<>();
		for (String r : regionIds(o)) {
			collectParents(regions.get(r), ids);
		}
		return new ArrayList<>(ids);
	}

	private void collectParents(Region r, Set<String> ids) {
		if (r != null && ids.add(r.id)) {
			for (String p : r.parents) {
				collectParents(regions.get(p), ids);
			}
		}
	}

	private static void collectRegion(Region r, Set<String> ids) {
		if (r != null && ids.add(r.id)) {
			for (Region child : r.children) {
				collectRegion(child, ids);
			}
		}
	}

	/** The objects of a category and of the categories below it, restricted to the given types (null: all). */
	List<JsonObject> objectsInCategory(Category category, Collection<String> types) {
		Set<String> ids = category.subtreeIds();
		List<JsonObject> result = new ArrayList<>();
		for (JsonObject o : objects.values()) {
			if (ids.contains(o.get("category").getAsString()) && (types == null || types.contains(type(o)))) {
				result.add(o);
			}
		}
		return result;
	}

	String iconUrl(Category c) {
		return c.icon == null ? null : String.format(project.get("iconUrl").getAsString(), c.icon);
	}

	/** The object as the API gives it: verbose with every field, or minimal for lists. */
	JsonObject render(JsonObject o, boolean verbose, boolean texts) {
		JsonObject out = new JsonObject();
		String type = type(o);
		if (verbose) {
			for (Map.Entry<String, JsonElement> e : o.entrySet()) {
				if (!INTERNAL_FIELDS.contains(e.getKey())) {
					out.add(e.getKey(), e.getValue().deepCopy());
				}
			}
		} else {
			for (String field : new String[] { "id", "frontendtype", "title", "shortText", "length", "time", "rating",
					"priceText", "price", "riskDescription", "businessHours", "skiresort", "mountainHut" }) {
				if (o.has(field)) {
					out.add(field, o.get(field).deepCopy());
				}
			}
			if (type.equals("tour")) {
				out.add("startingPoint", o.get("startingPoint").deepCopy());
			} else {
				out.add("geometry", o.get("geometry").deepCopy());
			}
		}
		if (o.has("inspectedDaysAgo")) {
			out.addProperty("dayOfInspection", formatDate(inspectionTime(o)));
		}
		if (out.has("skiresort")) {
			SkiResorts.complete(out.getAsJsonObject("skiresort"));
		}

		Category c = category(o);
		JsonObject category = new JsonObject();
		category.addProperty("id", c.id);
		category.addProperty("name", c.name);
		if (c.icon != null) {
			category.addProperty("iconMapUrl", iconUrl(c));
		}
		out.add("category", category);

		JsonArray regionList = new JsonArray();
		for (String id : regionIdsWithParents(o)) {
			JsonObject r = new JsonObject();
			r.addProperty("id", id);
			r.addProperty("name", regions.get(id).name);
			regionList.add(r);
		}
		JsonObject regionsObject = new JsonObject();
		regionsObject.add("region", regionList);
		out.add("regions", regionsObject);

		JsonArray imageList = o.getAsJsonArray("images");
		if (imageList.size() > 0) {
			JsonObject primary = new JsonObject();
			primary.addProperty("id", imageList.get(0).getAsJsonObject().get("id").getAsString());
			out.add("primaryImage", primary);
			if (verbose) {
				JsonArray image = new JsonArray();
				for (JsonElement i : imageList) {
					JsonObject img = new JsonObject();
					img.addProperty("id", i.getAsJsonObject().get("id").getAsString());
					img.addProperty("title", str(i.getAsJsonObject(), "title"));
					img.addProperty("gallery", true);
					image.add(img);
				}
				JsonObject images = new JsonObject();
				images.add("image", image);
				out.add("images", images);
			}
		}

		JsonObject meta = new JsonObject();
		meta.add("source", project.get("source").deepCopy());
		JsonObject workflow = new JsonObject();
		workflow.addProperty("state", "published");
		meta.add("workflow", workflow);
		JsonObject date = new JsonObject();
		date.addProperty("lastModified", formatDate(lastModified(o)));
		meta.add("date", date);
		if (o.has("author")) {
			meta.addProperty("author", o.get("author").getAsString());
		}
		// the user id of a community author (CommunityApi)
		if (o.has("createdBy")) {
			meta.addProperty("createdBy", o.get("createdBy").getAsInt());
		}
		out.add("meta", meta);

		JsonObject labels = new JsonObject();
		labels.addProperty("top", o.has("top") && o.get("top").getAsBoolean());
		out.add("labels", labels);

		if (!texts) {
			// no translation into the asked language: the texts are left out
			for (String field : TEXT_FIELDS) {
				out.remove(field);
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ search

	/** The text a search looks through: titles, texts, category and region names. */
	String searchText(JsonObject o) {
		StringBuilder sb = new StringBuilder();
		for (String field : TEXT_FIELDS) {
			if (o.has(field)) {
				sb.append(o.get(field).getAsString()).append(' ');
			}
		}
		for (Category c = category(o); c != null; c = c.parent) {
			sb.append(c.name).append(' ');
		}
		for (String r : regionIds(o)) {
			sb.append(regions.get(r).name).append(' ');
		}
		return sb.toString().toLowerCase(Locale.GERMAN);
	}
}
