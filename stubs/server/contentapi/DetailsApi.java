// Content API stand-in: the paths behind the details screens, handed to their classes:
//   /api/project/<project>/weather/<object id>   the weather for an object (WeatherApi)
//   /img/<w>/<h>/<fit>/<profile id>/t            a tour's elevation profile (ElevationProfiles)
//   /feeds/bedingungen.rss                       the feed of the latest conditions (FeedApi)
//   /bedingungen/<id>.html                       a condition's page that the feed links (FeedApi)
//   /media/<file>                                an audio or video guide's file (MediaFiles)
// and the elevation profile in a tour's details.
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class DetailsApi {

	private static final int MAX_IMAGE_SIZE = 1024;

	private final ContentData mData;
	private final WeatherApi mWeather;
	private final ElevationProfiles mProfiles;
	private final FeedApi mFeeds;
	private final MediaFiles mMedia;

	DetailsApi(ContentData data) {
		mData = data;
		mWeather = new WeatherApi(data);
		mProfiles = new ElevationProfiles(data);
		mFeeds = new FeedApi(data);
		mMedia = new MediaFiles(data);
		// the photos of the comments in the data set are served by the image service too
		for (JsonObject o : data.objects.values()) {
			JsonObject comments = o.getAsJsonObject("comments");
			for (JsonElement c : comments != null && comments.has("comment") ? comments.getAsJsonArray("comment") : new JsonArray()) {
				JsonObject images = c.getAsJsonObject().getAsJsonObject("images");
				for (JsonElement i : images != null ? images.getAsJsonArray("image") : new JsonArray()) {
					data.images.putIfAbsent(i.getAsJsonObject().get("id").getAsString(), ContentData.str(i.getAsJsonObject(), "title"));
				}
			}
		}
	}

	/** The answer to one of these paths, or null for the other paths. */
	ContentApi.Answer answer(List<String> path, Map<String, String> query) {
		if (path.size() == 5 && path.get(0).equals("api") && path.get(1).equals("project") && path.get(3).equals("weather")
				&& path.get(2).equals(mData.project.get("projectId").getAsString())) {
			return mWeather.forecast(path.get(4));
		}
		if (path.size() >= 5 && path.get(0).equals("img") && path.get(path.size() - 1).equals("t")
				&& path.get(1).matches("\\d{1,5}") && path.get(2).matches("\\d{1,5}")) {
			int width = Math.max(1, Math.min(MAX_IMAGE_SIZE, Integer.parseInt(path.get(1))));
			int height = Math.max(1, Math.min(MAX_IMAGE_SIZE, Integer.parseInt(path.get(2))));
			byte[] png = mProfiles.png(path.get(path.size() - 2), width, height);
			return png == null ? null : new ContentApi.Answer(200, "image/png", png);
		}
		if (path.size() == 2 && path.get(0).equals("feeds")) {
			return path.get(1).equals("bedingungen.rss") ? mFeeds.conditionsFeed() : ContentApi.Answer.notFound();
		}
		if (path.size() == 2 && path.get(0).equals("bedingungen")) {
			return mFeeds.conditionPage(path.get(1));
		}
		if (path.size() == 2 && path.get(0).equals("media")) {
			return mMedia.file(path.get(1));
		}
		return null;
	}

	/** An object's details as the API gives them, with its elevation profile. */
	JsonObject details(JsonObject rendered, JsonObject o, boolean verbose) {
		return verbose ? mProfiles.withProfile(rendered, o) : rendered;
	}
}
