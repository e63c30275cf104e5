// Tracing stand-in: the usage tracing host (tracing.example, mapped to 127.0.0.1 by
// stubs/server/hosts) that the app reports viewed objects to. Path:
//   GET /cms/tracing?aspectx=<teaser|detail>&proj=<project>&ids=<id,id,...>
// It checks the aspect and the project against the stand-in's data, keeps each trace it takes (in
// Kept, shared by every instance of the stand-in) and answers with how many of its ids are objects
// of the data set, and which are not.
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TracingApi {

	private static final String TRACES = "usage-traces";
	private static final List<String> ASPECTS = Arrays.asList("teaser", "detail");

	/** A trace as the stand-in received it. */
	public static final class Trace {
		public final String aspect;
		public final String project;
		public final List<String> ids;
		/** When it was received, in milliseconds since 1970. */
		public final long time;

		Trace(JsonObject kept) {
			aspect = kept.get("aspect").getAsString();
			project = kept.get("project").getAsString();
			List<String> list = new ArrayList<>();
			for (JsonElement id : kept.getAsJsonArray("ids")) {
				list.add(id.getAsString());
			}
			ids = Collections.unmodifiableList(list);
			time = kept.get("time").getAsLong();
		}

		@Override
		public String toString() {
			return aspect + " " + project + " " + ids;
		}
	}

	private final ContentData mData;

	TracingApi(ContentData data) {
		mData = data;
	}

	static boolean serves(String rawPath) {
		return rawPath.equals("/cms/tracing");
	}

	/** The traces that any instance of the stand-in received, oldest first. */
	public static List<Trace> received() {
		List<Trace> traces = new ArrayList<>();
		for (JsonObject kept : Kept.all(TRACES)) {
			traces.add(new Trace(kept));
		}
		return traces;
	}

	ContentApi.Answer answer(String method, Map<String, String> query) {
		if (!method.equals("GET")) {
			ContentApi.Answer answer = new ContentApi.Answer(405, "text/plain; charset=utf-8", new byte[0]);
			answer.headers.put("Allow", "GET");
			return answer;
		}
		String aspect = query.get("aspectx");
		String project = query.get("proj");
		String ids = query.get("ids");
		if (aspect == null || !ASPECTS.contains(aspect) || ids == null || ids.isEmpty()) {
			return new ContentApi.Answer(400, "text/plain; charset=utf-8",
					"aspectx (teaser or detail) and ids are needed".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		if (!mData.project.get("projectId").getAsString().equals(project)) {
			return ContentApi.Answer.notFound();
		}
		JsonArray all = new JsonArray();
		JsonArray unknown = new JsonArray();
		for (String id : ids.split(",")) {
			all.add(id.trim());
			if (!mData.objects.containsKey(id.trim())) {
				unknown.add(id.trim());
			}
		}
		JsonObject kept = new JsonObject();
		kept.addProperty("aspect", aspect);
		kept.addProperty("project", project);
		kept.add("ids", all);
		kept.addProperty("time", System.currentTimeMillis());
		Kept.add(TRACES, kept);

		JsonObject answer = new JsonObject();
		answer.addProperty("aspectx", aspect);
		answer.addProperty("traced", all.size() - unknown.size());
		answer.add("unknown", unknown);
		return ContentApi.Answer.json(answer);
	}
}
