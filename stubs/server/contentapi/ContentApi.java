// Content API stand-in: the web content API's answers, worked out from the stand-in's data set.
// Paths (under http[s]://<api host>/ and the fixed hosts of the app):
//   /api/project/<project>/version                         version info for the update check
//   /api/project/<project>/category/tree/<type>/pruned     category tree of a type (empty categories left out)
//   /api/project/<project>/toptipps                        top tips with their object ids
//   /api/project/<project>/category/<id>/<kind>            ids of the objects of a category and its sub-categories
//   /api/project/<project>/oois/<id,id,...>                the objects (display=verbose|minimal)
//   /api/project/<project>/search[/<category ids|type>]    full-text search (q)
//   /api/region/tree?territory=<country id>                region tree of a country
//   /api/region/<id>                                       a region's description
//   /dynamic/menu/<bundle>/<platform>/<menu id>/<lang>     a dynamic menu
//   /settings/regionsblacklist.txt                         region categories to leave out
//   /img/<w>/<h>/<fit>/<image id>/t                        an image (plain PNG)
//   /icons/.../<name>.<...>.png                            a category icon (plain PNG)
//   /seiten/<page>                                         small web pages the menus link to
//   /api/community/..., /api/user/..., /api/condition...   the community (CommunityApi)
//   /<layer path>/<zoom>/<x>/<y>.png                       a map tile (TileApi)
//   /routingengine/..., /r/osrm                            routes and crossings (RoutingApi)
//   /maps/api/geocode/json                                 geocoding (GeocodingApi)
//   /api/project/<project>/weather/<id>, /feeds/..., /media/...  details: weather, feed, media (DetailsApi)
//   /oauth/..., /1.1/..., /itextpdf2/..., /cms/tracing     Twitter, PDF service, tracing (SharingServices)
package contentapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ContentApi implements HttpHandler {

	/** An answer: status, content type, body and extra headers. */
	static final class Answer {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new HashMap<>();

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Answer json(JsonElement json) {
			return new Answer(200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
		}

		static Answer text(String contentType, String text) {
			return new Answer(200, contentType, text.getBytes(StandardCharsets.UTF_8));
		}

		/** Not found: an empty body, which the app's readers take as "nothing" rather than as data. */
		static Answer notFound() {
			return new Answer(404, "text/plain; charset=utf-8", new byte[0]);
		}
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final int MAX_IMAGE_SIZE = 1024;

	private final ContentData mData;
	private final boolean mLog = Boolean.getBoolean("contentapi.log");
	private final Map<String, byte[]> mImageCache = new ConcurrentHashMap<>();
	private final TileApi mTileApi = new TileApi();
	private final RoutingApi mRouting = new RoutingApi();
	private final GeocodingApi mGeocoding = new GeocodingApi();

	private final CommunityApi mCommunity;
	private final SharingServices mSharing;
	private final DetailsApi mDetails;

	ContentApi(ContentData data) {
		mData = data;
		mCommunity = new CommunityApi(data);
		mSharing = new SharingServices(data);
		mDetails = new DetailsApi(data);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String rawPath = exchange.getRequestURI().getRawPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		Answer answer;
		try {
			if ((answer = mSharing.answer(exchange)) != null) {
				// the Twitter service, the PDF service or the tracing host answered (SharingServices)
			} else if (!method.equals("GET") && !method.equals("HEAD") && !mCommunity.handles(rawPath)) {
				answer = new Answer(405, "text/plain; charset=utf-8", new byte[0]);
				answer.headers.put("Allow", "GET, HEAD");
			} else if (rawPath.startsWith("/api/") && !authorized(exchange.getRequestHeaders())) {
				answer = new Answer(401, "text/plain; charset=utf-8", new byte[0]);
				answer.headers.put("WWW-Authenticate", "Basic realm=\"content api\"");
			} else if (mCommunity.handles(rawPath)) {
				answer = mCommunity.answer(method, segments(rawPath), query(rawQuery), exchange.getRequestBody().readAllBytes());
			} else {
				answer = answer(segments(rawPath), query(rawQuery));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = new Answer(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}

		if (mLog) {
			System.err.println("contentapi: " + method + " " + rawPath + (rawQuery != null ? "?" + rawQuery : "") + " -> "
					+ answer.status + " (" + answer.body.length + " bytes)");
		}
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", answer.contentType);
		for (Map.Entry<String, String> h : answer.headers.entrySet()) {
			headers.set(h.getKey(), h.getValue());
		}
		boolean head = method.equals("HEAD");
		exchange.sendResponseHeaders(answer.status, head || answer.body.length == 0 ? -1 : answer.body.length);
		if (!head && answer.body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.body);
			}
		}
		exchange.close();
	}

	/** The API answers only with the project's credentials (basic authentication). */
	private boolean authorized(Headers headers) {
		JsonObject credentials = mData.project.getAsJsonObject("credentials");
		if (credentials == null) {
			return true;
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(credentials.get("user").getAsString() + ":" + credentials.get("password").getAsString()).getBytes(StandardCharsets.UTF_8));
		return expected.equals(headers.getFirst("Authorization"));
	}

	private static List<String> segments(String rawPath) {
		List<String> segments = new ArrayList<>();
		for (String s : rawPath.split("/", -1)) {
			segments.add(decode(s));
		}
		if (!segments.isEmpty() && segments.get(0).isEmpty()) {
			segments.remove(0); // before the leading slash
		}
		return segments;
	}

	/** The parameters of a query string or form, decoded; the first of a name counts. */
	static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				query.putIfAbsent(name, value);
			}
		}
		return query;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private Answer answer(List<String> path, Map<String, String> query) {
		Answer details = mDetails.answer(path, query); // weather, elevation profiles, feed, media (DetailsApi)
		if (details != null) {
			return details;
		}
		if (path.size() >= 3 && path.get(0).equals("api") && path.get(1).equals("project")) {
			if (!path.get(2).equals(mData.project.get("projectId").getAsString())) {
				return Answer.notFound();
			}
			return project(path.subList(3, path.size()), query);
		}
		if (path.size() >= 3 && path.get(0).equals("api") && path.get(1).equals("region")) {
			if (path.size() == 3 && path.get(2).equals("tree")) {
				return regionTree(query.get("territory"));
			}
			if (path.size() == 3) {
				return regionDescription(path.get(2), query);
			}
			return Answer.notFound();
		}
		if (path.size() == 6 && path.get(0).equals("dynamic") && path.get(1).equals("menu")) {
			return dynamicMenu(path.get(3), path.get(4), path.get(5));
		}
		if (path.size() == 2 && path.get(0).equals("settings") && path.get(1).equals("regionsblacklist.txt")) {
			List<String> ids = new ArrayList<>();
			for (JsonElement e : mData.project.getAsJsonArray("regionsBlacklist")) {
				ids.add(e.getAsString());
			}
			return Answer.text("text/plain; charset=utf-8", String.join(",", ids));
		}
		if (path.size() >= 5 && path.get(0).equals("img") && path.get(path.size() - 1).equals("t")) {
			return image(path.get(1), path.get(2), path.get(path.size() - 2));
		}
		if (path.size() >= 2 && path.get(0).equals("icons") && path.get(path.size() - 1).endsWith(".png")) {
			return icon(path.get(path.size() - 1));
		}
		if (path.size() == 2 && path.get(0).equals("seiten")) {
			return page(path.get(1));
		}
		if (mRouting.handles(path)) {
			return mRouting.answer(path, query);
		}
		if (mGeocoding.handles(path)) {
			return mGeocoding.answer(path, query);
		}
		Answer tile = mTileApi.answer(path);
		if (tile != null) {
			return tile;
		}
		return Answer.notFound();
	}

	// ------------------------------------------------------------------ /api/project/<project>/...

	private Answer project(List<String> path, Map<String, String> query) {
		String lang = query.get("lang");
		boolean texts = mData.textsAvailable(lang, "true".equals(query.get("fallback")));
		if (path.size() == 1 && path.get(0).equals("version")) {
			JsonObject answer = new JsonObject();
			answer.add("version", mData.project.get("version").deepCopy());
			return Answer.json(answer);
		}
		if (path.size() >= 3 && path.size() <= 4 && path.get(0).equals("category") && path.get(1).equals("tree")) {
			boolean pruned = path.size() == 4 && path.get(3).equals("pruned");
			if (path.size() == 4 && !pruned) {
				return Answer.notFound();
			}
			return categoryTree(path.get(2), pruned);
		}
		if (path.size() == 1 && path.get(0).equals("toptipps")) {
			return topTips("verbose".equals(query.get("display")), texts);
		}
		if (path.size() == 3 && path.get(0).equals("category")) {
			return categoryObjects(path.get(1), path.get(2), query);
		}
		if (path.size() == 2 && path.get(0).equals("oois")) {
			return objects(path.get(1), !"minimal".equals(query.get("display")), texts);
		}
		if ((path.size() == 1 || path.size() == 2) && path.get(0).equals("search")) {
			return search(path.size() == 2 ? path.get(1) : null, query.get("q"));
		}
		return Answer.notFound();
	}

	/** {"category": [...]}: the tree of one type; pruned leaves out categories without objects. */
	private Answer categoryTree(String type, boolean pruned) {
		List<ContentData.Category> roots = mData.trees.get(type);
		if (roots == null) {
			return Answer.notFound();
		}
		JsonArray category = new JsonArray();
		for (ContentData.Category root : roots) {
			JsonObject c = categoryJson(root, pruned);
			if (c != null) {
				category.add(c);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("category", category);
		return Answer.json(answer);
	}

	private JsonObject categoryJson(ContentData.Category c, boolean pruned) {
		if (pruned && mData.objectsInCategory(c, null).isEmpty()) {
			return null;
		}
		JsonObject json = new JsonObject();
		json.addProperty("id", c.id);
		json.addProperty("name", c.name);
		if (c.tag != null) {
			json.addProperty("tag", c.tag);
		}
		if (c.icon != null) {
			json.addProperty("iconMapUrl", mData.iconUrl(c));
		}
		JsonArray children = new JsonArray();
		for (ContentData.Category child : c.children) {
			JsonObject childJson = categoryJson(child, pruned);
			if (childJson != null) {
				children.add(childJson);
			}
		}
		if (children.size() > 0) {
			json.add("category", children);
		}
		return json;
	}

	/** {"tag": [{"id", "name", "title", "data": [{"id"}, ...]}]}: the top tips, only objects that exist. */
	private Answer topTips(boolean verbose, boolean texts) {
		JsonArray tag = new JsonArray();
		for (JsonElement e : mData.toptips) {
			JsonObject tip = e.getAsJsonObject();
			JsonObject json = new JsonObject();
			json.addProperty("id", tip.get("id").getAsString());
			json.addProperty("name", tip.get("name").getAsString());
			json.addProperty("title", tip.get("title").getAsString());
			JsonArray data = new JsonArray();
			for (JsonElement id : tip.getAsJsonArray("objects")) {
				JsonObject o = mData.objects.get(id.getAsString());
				if (o == null) {
					continue;
				}
				JsonObject entry = new JsonObject();
				entry.addProperty("id", id.getAsString());
				if (verbose) {
					entry.addProperty("frontendtype", mData.type(o));
					if (texts) {
						entry.addProperty("title", o.get("title").getAsString());
					}
				}
				data.add(entry);
			}
			json.add("data", data);
			tag.add(json);
		}
		JsonObject answer = new JsonObject();
		answer.add("tag", tag);
		return Answer.json(answer);
	}

	/**
	 * {"data": [{"id"}, ...]}: the objects of a category and its sub-categories of the kind asked
	 * for (tours, pois, ...), optionally only in a region, changed after lastModifiedAfter, or
	 * inspected on or after dayOfInspection.
	 */
	private Answer categoryObjects(String categoryId, String kind, Map<String, String> query) {
		ContentData.Category category = mData.categories.get(categoryId);
		List<String> types = ContentData.KIND_TYPES.get(kind);
		if (category == null || types == null) {
			return Answer.notFound();
		}
		String region = query.get("region");
		Long modifiedAfter = ContentData.parseDateParameter(query.get("lastModifiedAfter"));
		Long inspectedFrom = ContentData.parseDateParameter(query.get("dayOfInspection"));
		JsonArray data = new JsonArray();
		for (JsonObject o : mData.objectsInCategory(category, types)) {
			if (region != null && !mData.inRegion(o, region)) {
				continue;
			}
			if (modifiedAfter != null && mData.lastModified(o) <= modifiedAfter) {
				continue;
			}
			if (inspectedFrom != null && mData.type(o).equals("condition") && mData.lastModified(o) < inspectedFrom) {
				continue;
			}
			JsonObject entry = new JsonObject();
			entry.addProperty("id", o.get("id").getAsString());
			data.add(entry);
		}
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		return Answer.json(answer);
	}

	/** {"data": [object, ...]}: the objects asked for, in the order asked; unknown ids are left out. */
	private Answer objects(String idList, boolean verbose, boolean texts) {
		JsonArray data = new JsonArray();
		List<String> seen = new ArrayList<>();
		for (String id : idList.split(",")) {
			id = id.trim();
			JsonObject o = mData.objects.get(id);
			if (o != null && !seen.contains(id)) {
				seen.add(id);
				data.add(mDetails.details(mData.render(o, verbose, texts), o, verbose));
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		return Answer.json(answer);
	}

	/**
	 * {"data": [{"id"}, ...]}: objects whose texts, category or region names hold every word of q;
	 * the scope is a category (with its sub-categories) or a type (tour, poi, hut, offer, ...).
	 * Objects matching in the title come first.
	 */
	private Answer search(String scope, String q) {
		Collection<JsonObject> candidates;
		if (scope == null) {
			candidates = mData.objects.values();
		} else if (mData.categories.keySet().containsAll(Arrays.asList(scope.split(",")))) {
			// one category or several, comma separated
			candidates = new java.util.LinkedHashSet<>();
			for (String id : scope.split(",")) {
				candidates.addAll(mData.objectsInCategory(mData.categories.get(id), null));
			}
		} else if (ContentData.KIND_TYPES.containsKey(scope + "s")) {
			candidates = new ArrayList<>();
			for (JsonObject o : mData.objects.values()) {
				if (ContentData.KIND_TYPES.get(scope + "s").contains(mData.type(o))) {
					candidates.add(o);
				}
			}
		} else {
			candidates = Collections.emptyList();
		}

		List<String> words = new ArrayList<>();
		if (q != null) {
			for (String w : q.toLowerCase(Locale.GERMAN).split("\\s+")) {
				if (!w.isEmpty()) {
					words.add(w);
				}
			}
		}
		List<String> inTitle = new ArrayList<>();
		List<String> inText = new ArrayList<>();
		if (!words.isEmpty()) {
			for (JsonObject o : candidates) {
				String text = mData.searchText(o);
				boolean all = true;
				for (String w : words) {
					all &= text.contains(w);
				}
				if (all) {
					String title = o.get("title").getAsString().toLowerCase(Locale.GERMAN);
					boolean titleHit = false;
					for (String w : words) {
						titleHit |= title.contains(w);
					}
					(titleHit ? inTitle : inText).add(o.get("id").getAsString());
				}
			}
		}
		JsonArray data = new JsonArray();
		for (List<String> ids : Arrays.asList(inTitle, inText)) {
			for (String id : ids) {
				JsonObject entry = new JsonObject();
				entry.addProperty("id", id);
				data.add(entry);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		return Answer.json(answer);
	}

	// ------------------------------------------------------------------ /api/region/...

	/** {"region": [country]}: a country with its provinces and their regions; all countries without territory. */
	private Answer regionTree(String territory) {
		JsonArray region = new JsonArray();
		for (ContentData.Region r : mData.regions.values()) {
			if (r.parents.isEmpty() && (territory == null || territory.equals(r.id))) {
				region.add(regionJson(r));
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("region", region);
		return Answer.json(answer);
	}

	private JsonObject regionJson(ContentData.Region r) {
		JsonObject json = new JsonObject();
		for (String field : new String[] { "id", "name", "level", "bbox", "categoryId", "categoryTitle" }) {
			if (r.json.has(field)) {
				json.add(field, r.json.get(field).deepCopy());
			}
		}
		if (!r.children.isEmpty()) {
			JsonArray children = new JsonArray();
			for (ContentData.Region child : r.children) {
				children.add(regionJson(child));
			}
			json.add("region", children);
		}
		return json;
	}

	/** {"id", "title", "shortText"}: a region's description. */
	private Answer regionDescription(String id, Map<String, String> query) {
		ContentData.Region r = mData.regions.get(id);
		if (r == null) {
			return Answer.notFound();
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("id", r.id);
		answer.addProperty("title", r.name);
		if (r.json.has("shortText") && mData.textsAvailable(query.get("lang"), "true".equals(query.get("fallback")))) {
			answer.addProperty("shortText", r.json.get("shortText").getAsString());
		}
		return Answer.json(answer);
	}

	// ------------------------------------------------------------------ other hosts

	/** {"children": [{"name", "url"}, ...]}: a dynamic menu, in the project's first language when the asked one is missing. */
	private Answer dynamicMenu(String platform, String menuId, String lang) {
		JsonObject platformMenus = mData.menus.getAsJsonObject(platform);
		JsonObject menu = platformMenus != null ? platformMenus.getAsJsonObject(menuId) : null;
		if (menu == null) {
			return Answer.notFound();
		}
		JsonElement entries = menu.get(lang);
		if (entries == null) {
			entries = menu.get(mData.languages.get(0));
		}
		JsonObject answer = new JsonObject();
		answer.add("children", entries.deepCopy());
		return Answer.json(answer);
	}

	private Answer image(String width, String height, String id) {
		if (!mData.images.containsKey(id) || !width.matches("\\d{1,5}") || !height.matches("\\d{1,5}")) {
			return Answer.notFound();
		}
		int w = Math.max(1, Math.min(MAX_IMAGE_SIZE, Integer.parseInt(width)));
		int h = Math.max(1, Math.min(MAX_IMAGE_SIZE, Integer.parseInt(height)));
		byte[] png = mImageCache.computeIfAbsent(id + "/" + w + "/" + h, k -> Png.solid(w, h, Png.colourFor("image " + id)));
		return new Answer(200, "image/png", png);
	}

	/** A category icon: the file name up to its first dot is the icon's name. */
	private Answer icon(String file) {
		String name = file.substring(0, file.indexOf('.'));
		boolean known = false;
		for (ContentData.Category c : mData.categories.values()) {
			known |= name.equals(c.icon);
		}
		if (!known) {
			return Answer.notFound();
		}
		byte[] png = mImageCache.computeIfAbsent("icon/" + name, k -> Png.solid(32, 32, Png.colourFor("icon " + name)));
		return new Answer(200, "image/png", png);
	}

	private Answer page(String name) {
		JsonObject page = mData.pages.getAsJsonObject(name);
		if (page == null) {
			return Answer.notFound();
		}
		String title = page.get("title").getAsString();
		return Answer.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1>" + page.get("body").getAsString() + "</body></html>");
	}
}
