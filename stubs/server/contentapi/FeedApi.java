// Content API stand-in: the portal's RSS feed of the latest current conditions
// (/feeds/bedingungen.rss), built from the conditions of the data set, newest inspection first,
// and the portal's page of each condition that the feed links to (/bedingungen/<id>.html).
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class FeedApi {

	static final String PORTAL = "http://www.trail-portal.example/";
	/** How many conditions the feed lists at most. */
	private static final int ITEMS = 10;

	private final ContentData mData;

	FeedApi(ContentData data) {
		mData = data;
	}

	/** The feed of the latest conditions, RSS 2.0; its dates as RFC 822 gives them, with seconds. */
	ContentApi.Answer conditionsFeed() {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n")
				.append("<title>Aktuelle Bedingungen</title><link>").append(PORTAL).append("</link>")
				.append("<description>Wegzustand und Schneelage in der Wanderregion</description>\n");
		for (JsonObject o : latestConditions()) {
			String id = o.get("id").getAsString();
			rss.append("<item><title>").append(xml(o.get("title").getAsString())).append("</title>")
					.append("<link>").append(PORTAL).append("bedingungen/").append(id).append(".html</link>")
					.append("<pubDate>").append(rfc822.format(new Date(mData.lastModified(o)))).append("</pubDate>")
					.append("<description>").append(xml(description(o))).append("</description>");
			JsonArray images = o.getAsJsonArray("images");
			if (images.size() > 0) {
				rss.append("<enclosure url=\"http://img.oastatic.com/img/200/200//")
						.append(images.get(0).getAsJsonObject().get("id").getAsString()).append("/t\" type=\"image/png\" length=\"0\"/>");
			}
			rss.append("</item>\n");
		}
		rss.append("</channel></rss>\n");
		return ContentApi.Answer.text("application/rss+xml; charset=utf-8", rss.toString());
	}

	/** The page of one condition, as the feed links it ("<id>.html"). */
	ContentApi.Answer conditionPage(String file) {
		JsonObject o = file.endsWith(".html") ? mData.objects.get(file.substring(0, file.length() - ".html".length())) : null;
		if (o == null || !mData.type(o).equals("condition")) {
			return ContentApi.Answer.notFound();
		}
		String title = xml(o.get("title").getAsString());
		String date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(new Date(mData.lastModified(o)));
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title></head><body><h1>").append(title).append("</h1><p>Begangen am ").append(date).append("</p>");
		for (String field : new String[] { "riskDescription", "longText", "weatherDescription" }) {
			if (o.has(field)) {
				html.append("<p>").append(xml(o.get(field).getAsString())).append("</p>");
			}
		}
		return ContentApi.Answer.text("text/html; charset=utf-8", html.append("</body></html>").toString());
	}

	private List<JsonObject> latestConditions() {
		List<JsonObject> conditions = new ArrayList<>();
		for (JsonObject o : mData.objects.values()) {
			if (mData.type(o).equals("condition")) {
				conditions.add(o);
			}
		}
		conditions.sort(Comparator.comparingLong((JsonObject o) -> mData.lastModified(o)).reversed());
		return conditions.subList(0, Math.min(ITEMS, conditions.size()));
	}

	/** What a condition warns of, else what it tells. */
	private static String description(JsonObject o) {
		for (String field : new String[] { "riskDescription", "longText", "weatherDescription" }) {
			if (o.has(field)) {
				return o.get(field).getAsString();
			}
		}
		return "";
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
