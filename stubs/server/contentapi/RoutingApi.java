// Content API stand-in: the routing server (the https host of routing/Routing.java, mapped here by
// stubs/server/hosts), answering from its own way network (WayNetwork, routing.json):
//   /routingengine/getroute, /r/osrm, /routingengine/ski   a route between the points of q
//   /routingengine/mixed                                   the same on foot (or by bike) and by public transport
//   /routingengine/crossings                               the junctions along a line of points
// Query: app (a known key, else REQUEST_DENIED), costff=(sport-preset <network> <network|shortest|
// fastest|flat> <km/h>), fromsnap/tosnap=(preset <radius m> <network>), q=from:<lat>,<lon>+to:<lat>,
// <lon>[+to:...], crossings=1 (the junctions passed, with the route); mixed: itdDate (yyyyMMdd),
// itdTime (HHmm), includedMeans=1 with inclMOT_<n>=1 (only those means of transport),
// bikeTakeAlong=1 (only lines that take bikes); crossings: buffer (m). Answers as the app reads
// them (RoutingResult, Crossings): {"status", "routes": [{"legs": [{"distance", "duration",
// "start_location", "end_location", "steps": [{..., "geom": "lon,lat,height ...", "travel_mode",
// public transport: "travel_line", "mentz_info", "travel_start", "travel_end"}]}], "crossings":
// [{"degree", "x", "y", "z"}]}]}; a status other than OK when a point is off the network (NOT_FOUND),
// no way joins them (ZERO_RESULTS) or the request is malformed (INVALID_REQUEST).
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RoutingApi {

	private static final Pattern COSTFF = Pattern.compile("\\(sport-preset (\\S+) (network|shortest|fastest|flat) (\\d+)\\)");
	private static final Pattern SNAP = Pattern.compile("\\(preset (\\d+) (\\S+)\\)");
	private static final Pattern POINT = Pattern.compile("(from|to):([^,]+),([^,]+)");

	private final WayNetwork mNetwork = new WayNetwork();

	boolean handles(List<String> path) {
		return path.size() == 2 && (path.get(0).equals("routingengine")
				&& List.of("getroute", "mixed", "ski", "crossings").contains(path.get(1))
				|| path.get(0).equals("r") && path.get(1).equals("osrm"));
	}

	ContentApi.Answer answer(List<String> path, Map<String, String> query) {
		JsonObject answer;
		if (!mNetwork.apiKeys.contains(query.get("app"))) {
			answer = status("REQUEST_DENIED");
		} else if (path.get(1).equals("crossings")) {
			answer = crossings(query);
		} else {
			answer = route(path.get(1).equals("mixed"), query);
		}
		return ContentApi.Answer.json(answer);
	}

	private static JsonObject status(String status) {
		JsonObject json = new JsonObject();
		json.addProperty("status", status);
		return json;
	}

	/** The points of q in order, as {lat, lon}; null if q is missing or malformed. */
	private static List<double[]> points(String q) {
		if (q == null) {
			return null;
		}
		List<double[]> points = new ArrayList<>();
		for (String part : q.trim().split("[\\s+]+")) {
			Matcher m = POINT.matcher(part);
			if (!m.matches() || (points.isEmpty() != m.group(1).equals("from"))) {
				return null;
			}
			try {
				points.add(new double[] { Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)) });
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return points.size() >= 2 ? points : null;
	}

	// ------------------------------------------------------------------ routes

	private JsonObject route(boolean mixed, Map<String, String> query) {
		Matcher costff = COSTFF.matcher(String.valueOf(query.get("costff")));
		List<double[]> points = points(query.get("q"));
		if (!costff.matches() || points == null || !mNetwork.profiles.containsKey(costff.group(1))) {
			return status("INVALID_REQUEST");
		}
		WayNetwork.Profile profile = mNetwork.profiles.get(costff.group(1));
		String costf = costff.group(2);
		double speed = Math.max(1, Integer.parseInt(costff.group(3)));

		int start = 0;
		Set<Integer> mots = null;
		if (mixed) {
			String date = query.get("itdDate");
			String time = query.get("itdTime");
			if (date == null || !date.matches("\\d{8}") || time == null || !time.matches("\\d{4}")) {
				return status("INVALID_REQUEST");
			}
			start = Integer.parseInt(time.substring(0, 2)) * 3600 + Integer.parseInt(time.substring(2)) * 60;
			if ("1".equals(query.get("includedMeans"))) {
				mots = new HashSet<>();
				for (Map.Entry<String, String> e : query.entrySet()) {
					if (e.getKey().matches("inclMOT_\\d+") && e.getValue().equals("1")) {
						mots.add(Integer.parseInt(e.getKey().substring("inclMOT_".length())));
					}
				}
			}
		}

		JsonArray legs = new JsonArray();
		JsonArray crossings = new JsonArray();
		for (int i = 0; i + 1 < points.size(); i++) {
			WayNetwork.Vertex from = mNetwork.snap(points.get(i)[0], points.get(i)[1], profile, snapRadius(query.get(i == 0 ? "fromsnap" : "tosnap")));
			WayNetwork.Vertex to = mNetwork.snap(points.get(i + 1)[0], points.get(i + 1)[1], profile, snapRadius(query.get("tosnap")));
			if (from == null || to == null) {
				return status("NOT_FOUND");
			}
			WayNetwork.Path path = mixed ? mNetwork.transit(from, to, profile, speed, start, mots, "1".equals(query.get("bikeTakeAlong")))
					: mNetwork.route(from, to, profile, costf, speed);
			if (path == null) {
				return status("ZERO_RESULTS");
			}
			legs.add(leg(path, profile, start, from, to));
			for (WayNetwork.Vertex junction : junctions(path, profile)) {
				crossings.add(crossing(junction, mNetwork.degree(junction, profile)));
			}
			start = (int) Math.round(arrival(path, start));
		}

		JsonObject route = new JsonObject();
		route.add("legs", legs);
		if ("1".equals(query.get("crossings"))) {
			route.add("crossings", crossings);
		}
		JsonArray routes = new JsonArray();
		routes.add(route);
		JsonObject answer = status("OK");
		answer.add("routes", routes);
		return answer;
	}

	/** The radius of a snap preset, 100 m where none is given. */
	private static double snapRadius(String preset) {
		Matcher m = SNAP.matcher(String.valueOf(preset));
		return m.matches() ? Integer.parseInt(m.group(1)) : 100;
	}

	/**
	 * A leg: its steps are the runs of the path on one kind of way (or one lift or piste), and
	 * each public transport ride; a step's geometry begins where the one before it ended.
	 */
	private JsonObject leg(WayNetwork.Path path, WayNetwork.Profile profile, int start, WayNetwork.Vertex from, WayNetwork.Vertex to) {
		JsonArray steps = new JsonArray();
		double distance = 0;
		int i = 0;
		if (path.parts.isEmpty()) {
			// both points snap to the same place
			steps.add(step(List.of(from, to), 0, 0, profile.mode));
		}
		while (i < path.parts.size()) {
			Object part = path.parts.get(i);
			if (part instanceof WayNetwork.Ride) {
				WayNetwork.Ride ride = (WayNetwork.Ride) part;
				JsonObject step = rideStep(ride);
				distance += step.getAsJsonObject("distance").get("value").getAsDouble();
				steps.add(step);
				i++;
				continue;
			}
			WayNetwork.Arc first = (WayNetwork.Arc) part;
			List<WayNetwork.Vertex> points = new ArrayList<>();
			points.add(first.from);
			double length = 0, seconds = 0;
			while (i < path.parts.size() && path.parts.get(i) instanceof WayNetwork.Arc
					&& sameRun(first.edge, ((WayNetwork.Arc) path.parts.get(i)).edge)) {
				WayNetwork.Arc arc = (WayNetwork.Arc) path.parts.get(i);
				points.add(arc.to);
				length += arc.length;
				seconds += path.seconds.get(i);
				i++;
			}
			distance += length;
			steps.add(step(points, length, seconds, profile.mode));
		}

		JsonObject leg = new JsonObject();
		leg.add("distance", value(distance, Math.round(distance) + "m"));
		// from the departure to the arrival, waiting at stops included
		double seconds = arrival(path, start) - start;
		leg.add("duration", value(seconds, minutes(seconds)));
		leg.add("start_location", location(from));
		leg.add("end_location", location(to));
		leg.add("steps", steps);
		return leg;
	}

	/** The second of the day the path arrives, leaving at start (rides keep their timetable). */
	private static double arrival(WayNetwork.Path path, int start) {
		double t = start;
		for (int i = 0; i < path.parts.size(); i++) {
			Object part = path.parts.get(i);
			t = part instanceof WayNetwork.Ride ? ((WayNetwork.Ride) part).arrival : t + path.seconds.get(i);
		}
		return t;
	}

	private static boolean sameRun(WayNetwork.Edge a, WayNetwork.Edge b) {
		return a.way.equals(b.way) && (a.name == null ? b.name == null : a.name.equals(b.name));
	}

	private static JsonObject step(List<WayNetwork.Vertex> points, double length, double seconds, String mode) {
		JsonObject step = new JsonObject();
		step.add("distance", value(length, Math.round(length) + "m"));
		step.add("duration", value(seconds, minutes(seconds)));
		step.add("start_location", location(points.get(0)));
		step.add("end_location", location(points.get(points.size() - 1)));
		step.addProperty("geom", geometry(points));
		step.addProperty("travel_mode", mode);
		return step;
	}

	private static JsonObject rideStep(WayNetwork.Ride ride) {
		WayNetwork.Line line = ride.line;
		List<WayNetwork.Vertex> stops = new ArrayList<>();
		double length = 0;
		for (int j = ride.fromStop; ; j += ride.forward ? 1 : -1) {
			WayNetwork.Vertex stop = line.stops.get(j);
			if (!stops.isEmpty()) {
				WayNetwork.Vertex last = stops.get(stops.size() - 1);
				length += WayNetwork.distance(last.lat, last.lon, stop.lat, stop.lon);
			}
			stops.add(stop);
			if (j == ride.toStop) {
				break;
			}
		}
		JsonObject step = step(stops, length, ride.arrival - ride.departure, line.mode);
		step.addProperty("travel_line", line.name);
		JsonObject info = new JsonObject();
		info.addProperty("name", line.title);
		info.addProperty("productName", line.product);
		info.add("from", stop(line, ride.fromStop));
		info.add("to", stop(line, ride.toStop));
		step.add("mentz_info", info);
		step.add("travel_start", clock(ride.departure));
		step.add("travel_end", clock(ride.arrival));
		return step;
	}

	private static JsonObject stop(WayNetwork.Line line, int index) {
		JsonObject stop = new JsonObject();
		stop.addProperty("name", line.stops.get(index).name);
		if (line.platforms.get(index) != null) {
			stop.addProperty("platformName", line.platforms.get(index));
		}
		return stop;
	}

	private static JsonObject clock(int secondsOfDay) {
		JsonObject time = new JsonObject();
		time.addProperty("hour", Integer.toString(secondsOfDay / 3600 % 24));
		time.addProperty("minute", Integer.toString(secondsOfDay / 60 % 60));
		return time;
	}

	/** The junctions passed on the ways between the ends (where at least three ways of the profile meet). */
	private List<WayNetwork.Vertex> junctions(WayNetwork.Path path, WayNetwork.Profile profile) {
		List<WayNetwork.Vertex> junctions = new ArrayList<>();
		for (int i = 0; i + 1 < path.parts.size(); i++) {
			Object part = path.parts.get(i);
			if (part instanceof WayNetwork.Arc && path.parts.get(i + 1) instanceof WayNetwork.Arc) {
				WayNetwork.Vertex v = ((WayNetwork.Arc) part).to;
				if (v.node != null && mNetwork.degree(v, profile) >= 3) {
					junctions.add(v);
				}
			}
		}
		return junctions;
	}

	// ------------------------------------------------------------------ crossings

	/** The junctions within buffer metres of the line of points, in their order along it; not its two ends. */
	private JsonObject crossings(Map<String, String> query) {
		List<double[]> line = points(query.get("q"));
		String buffer = query.getOrDefault("buffer", "10");
		if (line == null || !buffer.matches("\\d+(\\.\\d+)?")) {
			return status("INVALID_REQUEST");
		}
		double radius = Double.parseDouble(buffer);
		double[] first = line.get(0);
		double[] last = line.get(line.size() - 1);
		List<double[]> found = new ArrayList<>();
		List<WayNetwork.Vertex> junctions = new ArrayList<>();
		for (WayNetwork.Vertex v : mNetwork.nodes.values()) {
			int degree = mNetwork.degree(v, null);
			if (degree < 3 || WayNetwork.distance(v.lat, v.lon, first[0], first[1]) <= radius
					|| WayNetwork.distance(v.lat, v.lon, last[0], last[1]) <= radius) {
				continue;
			}
			double[] along = WayNetwork.along(v.lat, v.lon, line);
			if (along[0] <= radius) {
				int at = 0;
				while (at < found.size() && found.get(at)[1] <= along[1]) {
					at++;
				}
				found.add(at, along);
				junctions.add(at, v);
			}
		}
		JsonArray crossings = new JsonArray();
		for (WayNetwork.Vertex v : junctions) {
			crossings.add(crossing(v, mNetwork.degree(v, null)));
		}
		JsonObject answer = status("OK");
		answer.add("crossings", crossings);
		return answer;
	}

	private static JsonObject crossing(WayNetwork.Vertex v, int degree) {
		JsonObject crossing = new JsonObject();
		crossing.addProperty("degree", degree);
		crossing.addProperty("x", v.lon);
		crossing.addProperty("y", v.lat);
		crossing.addProperty("z", v.alt);
		return crossing;
	}

	// ------------------------------------------------------------------ values

	private static JsonObject value(double value, String text) {
		JsonObject json = new JsonObject();
		json.addProperty("value", Math.round(value));
		json.addProperty("text", text);
		return json;
	}

	private static String minutes(double seconds) {
		return Math.round(seconds / 60) + " min";
	}

	private static JsonObject location(WayNetwork.Vertex v) {
		JsonObject json = new JsonObject();
		json.addProperty("lat", v.lat);
		json.addProperty("lng", v.lon);
		return json;
	}

	/** "lon,lat,height lon,lat,height ...". */
	private static String geometry(List<WayNetwork.Vertex> points) {
		StringBuilder geometry = new StringBuilder();
		for (WayNetwork.Vertex v : points) {
			if (geometry.length() > 0) {
				geometry.append(' ');
			}
			geometry.append(String.format(Locale.ROOT, "%.6f,%.6f,%d", v.lon, v.lat, Math.round(v.alt)));
		}
		return geometry.toString();
	}
}
