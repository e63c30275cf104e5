// Content API stand-in: the ski resort status that the web content API gives with a ski resort
// (its "skiresort" member). The data set holds each resort's lifts and slopes with their lengths,
// kinds and whether they run; the figures of the status ("general": lifts and slope lengths, in
// total and open, per difficulty, drag lifts) and whether the resort is open are counted from them.
package contentapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

final class SkiResorts {

	/** Slope difficulties of the data set, easiest first, and the colour each counts under. */
	private static final List<String> DIFFICULTIES = Arrays.asList("leicht", "mittel", "schwer");
	private static final List<String> COLOURS = Arrays.asList("blue", "red", "black");

	/** Lift kinds that pull the skier over the snow. */
	private static final List<String> DRAG_LIFTS = Arrays.asList("Schlepplift", "Tellerlift", "Förderband");

	private SkiResorts() {
	}

	/** Adds the counted figures and the open state to a copy of a resort's status. */
	static void complete(JsonObject skiresort) {
		int liftsTotal = 0, liftsOpen = 0, drag = 0;
		if (skiresort.has("lifts")) {
			for (JsonElement e : skiresort.getAsJsonArray("lifts")) {
				JsonObject lift = e.getAsJsonObject();
				liftsTotal++;
				if (opened(lift)) {
					liftsOpen++;
				}
				if (lift.has("category") && DRAG_LIFTS.contains(lift.getAsJsonObject("category").get("name").getAsString())) {
					drag++;
				}
			}
		}

		long lengthTotal = 0, lengthOpen = 0;
		long[] total = new long[COLOURS.size()];
		long[] open = new long[COLOURS.size()];
		if (skiresort.has("tracks")) {
			for (JsonElement e : skiresort.getAsJsonArray("tracks")) {
				JsonObject track = e.getAsJsonObject();
				long length = Math.round(track.get("length").getAsDouble());
				lengthTotal += length;
				int colour = track.has("difficulty") ? DIFFICULTIES.indexOf(track.get("difficulty").getAsString()) : -1;
				if (colour >= 0) {
					total[colour] += length;
				}
				if (opened(track)) {
					lengthOpen += length;
					if (colour >= 0) {
						open[colour] += length;
					}
				}
			}
		}

		JsonObject general = new JsonObject();
		general.addProperty("liftsTotal", liftsTotal);
		general.addProperty("liftsOpen", liftsOpen);
		general.addProperty("lengthTotal", lengthTotal);
		general.addProperty("lengthOpen", lengthOpen);
		for (int i = 0; i < COLOURS.size(); i++) {
			general.addProperty(COLOURS.get(i) + "SlopesTotal", total[i]);
			general.addProperty(COLOURS.get(i) + "SlopesOpen", open[i]);
		}
		general.addProperty("countLiftsDrag", drag);
		skiresort.add("general", general);
		// a resort is open while at least one of its lifts runs
		skiresort.addProperty("opened", liftsOpen > 0);
	}

	private static boolean opened(JsonObject liftOrTrack) {
		return liftOrTrack.has("opened") && liftOrTrack.get("opened").getAsBoolean();
	}
}
