// Content API stand-in: the routing server's way network, a small walking, cycling and skiing
// network of its own around Innsbruck (routing.json). Its edges are cut into points at most 30 m
// apart (heights in between taken along the edge), which are the vertices of the graph; routes
// are shortest paths by Dijkstra under the cost function asked for, times by the network's speed
// and climbing rates, and for the mixed engine earliest arrivals over walking and public
// transport lines with their timetables. Used by RoutingApi.
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

final class WayNetwork {

	private static final double EARTH_RADIUS = 6371000;
	/** Longest distance between two neighbouring points of an edge, in metres. */
	private static final double MAX_SEGMENT = 30;
	/**
	 * A snap looks for the network within the radius of its preset, and, where the small network
	 * has nothing there, within up to 16 times that radius.
	 */
	private static final double SNAP_WIDENING = 16;
	private static final int DAY = 24 * 3600;

	/** A point of the network: a node of routing.json or a point along an edge. */
	static final class Vertex {
		final int index;
		final double lat, lon, alt;
		/** The node's id and name, null for a point along an edge. */
		final String node, name;
		final List<Arc> out = new ArrayList<>();
		final List<Arc> in = new ArrayList<>();
		/** The edges that meet at a node. */
		final List<Edge> edges = new ArrayList<>();

		Vertex(int index, double lat, double lon, double alt, String node, String name) {
			this.index = index;
			this.lat = lat;
			this.lon = lon;
			this.alt = alt;
			this.node = node;
			this.name = name;
		}
	}

	/** A way between two nodes. */
	static final class Edge {
		final String way, name;
		final boolean oneway;

		Edge(String way, String name, boolean oneway) {
			this.way = way;
			this.name = name;
			this.oneway = oneway;
		}
	}

	/** One direction between two neighbouring points of an edge. */
	static final class Arc {
		final Vertex from, to;
		final Edge edge;
		final double length, up, down;

		Arc(Vertex from, Vertex to, Edge edge) {
			this.from = from;
			this.to = to;
			this.edge = edge;
			this.length = distance(from.lat, from.lon, to.lat, to.lon);
			this.up = Math.max(0, to.alt - from.alt);
			this.down = Math.max(0, from.alt - to.alt);
		}
	}

	/** How a network of the app travels: its way kinds (with their cost factor), mode and climbing rates. */
	static final class Profile {
		final String name, mode;
		final Map<String, Double> ways = new HashMap<>();
		/** Metres per hour up and down (0: not counted). */
		final double climb, descent;

		Profile(String name, JsonObject json) {
			this.name = name;
			mode = json.get("mode").getAsString();
			for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("ways").entrySet()) {
				ways.put(e.getKey(), e.getValue().getAsDouble());
			}
			climb = json.has("climb") ? json.get("climb").getAsDouble() : 0;
			descent = json.has("descent") ? json.get("descent").getAsDouble() : 0;
		}

		boolean uses(Edge edge) {
			return ways.containsKey(edge.way);
		}
	}

	/** A public transport line; it runs both ways, from either end at the same times. */
	static final class Line {
		final String name, title, product, mode;
		final int mot;
		final boolean bikes;
		final int first, last, every;
		final List<Vertex> stops = new ArrayList<>();
		final List<Integer> minutes = new ArrayList<>();
		final List<String> platforms = new ArrayList<>();

		Line(JsonObject json, Map<String, Vertex> nodes) {
			name = json.get("name").getAsString();
			title = json.get("title").getAsString();
			product = json.get("product").getAsString();
			mode = json.get("mode").getAsString();
			mot = json.get("mot").getAsInt();
			bikes = json.get("bikes").getAsBoolean();
			first = clock(json.get("first").getAsString());
			last = clock(json.get("last").getAsString());
			every = json.get("every").getAsInt() * 60;
			for (JsonElement e : json.getAsJsonArray("stops")) {
				JsonObject stop = e.getAsJsonObject();
				stops.add(nodes.get(stop.get("node").getAsString()));
				minutes.add(stop.get("min").getAsInt());
				platforms.add(stop.has("platform") ? stop.get("platform").getAsString() : null);
			}
		}

		/** Seconds from the start of this direction's run to the stop at index i. */
		int offset(int i, boolean forward) {
			return 60 * (forward ? minutes.get(i) : minutes.get(minutes.size() - 1) - minutes.get(i));
		}

		/**
		 * The first departure at stop i, in this direction, at or after the time (seconds from the
		 * start of the day of the request; after the last run of a day, the first of the next).
		 */
		int departure(int i, boolean forward, double after) {
			int offset = offset(i, forward);
			for (int day = (int) Math.floor((after - offset - first) / DAY);; day++) {
				double fromStart = after - offset - first - (double) day * DAY;
				int k = fromStart <= 0 ? 0 : (int) Math.ceil(fromStart / every);
				int start = first + k * every;
				if (start <= last) {
					return day * DAY + start + offset;
				}
			}
		}
	}

	/** A ride on a line from one stop to a later one. */
	static final class Ride {
		final Line line;
		final boolean forward;
		final int fromStop, toStop;
		final int departure, arrival;

		Ride(Line line, boolean forward, int fromStop, int toStop, int departure, int arrival) {
			this.line = line;
			this.forward = forward;
			this.fromStop = fromStop;
			this.toStop = toStop;
			this.departure = departure;
			this.arrival = arrival;
		}
	}

	/** A way found: its parts in order, each an Arc (on the ways) or a Ride; seconds each part takes. */
	static final class Path {
		final List<Object> parts = new ArrayList<>();
		final List<Double> seconds = new ArrayList<>();
	}

	final List<Vertex> vertices = new ArrayList<>();
	final Map<String, Vertex> nodes = new LinkedHashMap<>();
	final Map<String, Profile> profiles = new HashMap<>();
	final List<Line> lines = new ArrayList<>();
	final Set<String> apiKeys = new HashSet<>();
	final double flatClimbPenalty;
	final double liftSpeed;

	WayNetwork() {
		JsonObject json = ContentData.load("routing.json");
		for (JsonElement e : json.getAsJsonArray("apiKeys")) {
			apiKeys.add(e.getAsString());
		}
		flatClimbPenalty = json.get("flatClimbPenalty").getAsDouble();
		liftSpeed = json.get("liftSpeedKmh").getAsDouble() / 3.6;
		for (JsonElement e : json.getAsJsonArray("nodes")) {
			JsonObject n = e.getAsJsonObject();
			String id = n.get("id").getAsString();
			nodes.put(id, vertex(n.get("lat").getAsDouble(), n.get("lon").getAsDouble(), n.get("alt").getAsDouble(), id,
					n.get("name").getAsString()));
		}
		for (JsonElement e : json.getAsJsonArray("edges")) {
			addEdge(e.getAsJsonObject());
		}
		for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("profiles").entrySet()) {
			profiles.put(e.getKey(), new Profile(e.getKey(), e.getValue().getAsJsonObject()));
		}
		for (JsonElement e : json.getAsJsonArray("lines")) {
			lines.add(new Line(e.getAsJsonObject(), nodes));
		}
	}

	private Vertex vertex(double lat, double lon, double alt, String node, String name) {
		Vertex v = new Vertex(vertices.size(), lat, lon, alt, node, name);
		vertices.add(v);
		return v;
	}

	/** Cuts the edge into points at most MAX_SEGMENT apart and links them both ways (one-way edges forwards only). */
	private void addEdge(JsonObject json) {
		Vertex from = nodes.get(json.get("from").getAsString());
		Vertex to = nodes.get(json.get("to").getAsString());
		boolean oneway = json.has("oneway") && json.get("oneway").getAsBoolean();
		Edge edge = new Edge(json.get("way").getAsString(), json.has("name") ? json.get("name").getAsString() : null, oneway);
		from.edges.add(edge);
		to.edges.add(edge);

		List<double[]> corners = new ArrayList<>();
		corners.add(new double[] { from.lat, from.lon, from.alt });
		if (json.has("via")) {
			for (JsonElement e : json.getAsJsonArray("via")) {
				JsonArray p = e.getAsJsonArray();
				corners.add(new double[] { p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble() });
			}
		}
		corners.add(new double[] { to.lat, to.lon, to.alt });

		Vertex previous = from;
		for (int c = 1; c < corners.size(); c++) {
			double[] a = corners.get(c - 1);
			double[] b = corners.get(c);
			int pieces = Math.max(1, (int) Math.ceil(distance(a[0], a[1], b[0], b[1]) / MAX_SEGMENT));
			for (int i = 1; i <= pieces; i++) {
				Vertex next;
				if (c == corners.size() - 1 && i == pieces) {
					next = to;
				} else {
					double t = (double) i / pieces;
					next = vertex(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t, null, null);
				}
				link(previous, next, edge);
				if (!oneway) {
					link(next, previous, edge);
				}
				previous = next;
			}
		}
	}

	private static void link(Vertex from, Vertex to, Edge edge) {
		Arc arc = new Arc(from, to, edge);
		from.out.add(arc);
		to.in.add(arc);
	}

	// ------------------------------------------------------------------ the network's rules

	/** Seconds the profile takes along the arc at the speed (km/h). */
	double seconds(Arc arc, Profile profile, double speedKmh) {
		double metresPerSecond = speedKmh / 3.6;
		if (arc.edge.way.equals("lift")) {
			return arc.length / liftSpeed;
		}
		double flat = arc.length / metresPerSecond;
		if (profile.mode.equals("WALKING")) {
			// walking times as on trail signs: the longer of the horizontal and the vertical
			// time, plus half the shorter one
			double vertical = 3600 * (arc.up / profile.climb + arc.down / profile.descent);
			return Math.max(flat, vertical) + Math.min(flat, vertical) / 2;
		}
		return profile.climb > 0 ? flat + 3600 * arc.up / profile.climb : flat;
	}

	/** The cost of the arc under a cost function: network, shortest, fastest or flat. */
	double cost(Arc arc, Profile profile, String costf, double speedKmh) {
		switch (costf) {
			case "shortest":
				return arc.length;
			case "fastest":
				return seconds(arc, profile, speedKmh);
			case "flat":
				return arc.length + flatClimbPenalty * arc.up;
			default:
				return arc.length * profile.ways.get(arc.edge.way);
		}
	}

	/** How many ways of the profile (null: all but lifts and pistes) meet at the point. */
	int degree(Vertex v, Profile profile) {
		int degree = 0;
		for (Edge edge : v.edges) {
			if (profile != null ? profile.uses(edge) : !edge.way.equals("lift") && !edge.way.equals("piste")) {
				degree++;
			}
		}
		return degree;
	}

	/** The point of the profile's ways nearest to the place, within the widened radius; null if there is none. */
	Vertex snap(double lat, double lon, Profile profile, double radius) {
		Vertex best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Vertex v : vertices) {
			if (!usable(v, profile)) {
				continue;
			}
			double d = distance(lat, lon, v.lat, v.lon);
			if (d < bestDistance) {
				bestDistance = d;
				best = v;
			}
		}
		return bestDistance <= radius * SNAP_WIDENING ? best : null;
	}

	private static boolean usable(Vertex v, Profile profile) {
		for (Arc a : v.out) {
			if (profile.uses(a.edge)) {
				return true;
			}
		}
		for (Arc a : v.in) {
			if (profile.uses(a.edge)) {
				return true;
			}
		}
		return false;
	}

	/** The cheapest way from one point to another on the profile's ways (Dijkstra); null if there is none. */
	Path route(Vertex from, Vertex to, Profile profile, String costf, double speedKmh) {
		double[] cost = new double[vertices.size()];
		Arc[] via = new Arc[vertices.size()];
		Arrays.fill(cost, Double.POSITIVE_INFINITY);
		cost[from.index] = 0;
		PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		queue.add(new double[] { 0, from.index });
		while (!queue.isEmpty()) {
			double[] head = queue.poll();
			Vertex v = vertices.get((int) head[1]);
			if (head[0] > cost[v.index]) {
				continue;
			}
			if (v == to) {
				break;
			}
			for (Arc arc : v.out) {
				if (!profile.uses(arc.edge)) {
					continue;
				}
				double c = head[0] + cost(arc, profile, costf, speedKmh);
				if (c < cost[arc.to.index]) {
					cost[arc.to.index] = c;
					via[arc.to.index] = arc;
					queue.add(new double[] { c, arc.to.index });
				}
			}
		}
		if (cost[to.index] == Double.POSITIVE_INFINITY) {
			return null;
		}
		Path path = new Path();
		for (Arc arc = via[to.index]; arc != null; arc = via[arc.from.index]) {
			path.parts.add(arc);
			path.seconds.add(seconds(arc, profile, speedKmh));
		}
		Collections.reverse(path.parts);
		Collections.reverse(path.seconds);
		return path;
	}

	/**
	 * The earliest arrival from one point to another, leaving at the given second of the day:
	 * on the profile's ways and on the lines whose means of transport are allowed (mots: null for
	 * all), only lines that take bikes if asked. Null if the point can't be reached.
	 */
	Path transit(Vertex from, Vertex to, Profile profile, double speedKmh, int start, Set<Integer> mots, boolean bikesOnly) {
		Map<Vertex, List<Object[]>> stopsAt = new HashMap<>();
		for (Line line : lines) {
			if ((mots != null && !mots.contains(line.mot)) || (bikesOnly && !line.bikes)) {
				continue;
			}
			for (int i = 0; i < line.stops.size(); i++) {
				stopsAt.computeIfAbsent(line.stops.get(i), k -> new ArrayList<>()).add(new Object[] { line, i });
			}
		}

		double[] time = new double[vertices.size()];
		Object[] via = new Object[vertices.size()];
		Arrays.fill(time, Double.POSITIVE_INFINITY);
		time[from.index] = start;
		PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		queue.add(new double[] { start, from.index });
		while (!queue.isEmpty()) {
			double[] head = queue.poll();
			Vertex v = vertices.get((int) head[1]);
			if (head[0] > time[v.index]) {
				continue;
			}
			if (v == to) {
				break;
			}
			for (Arc arc : v.out) {
				if (profile.uses(arc.edge)) {
					double t = head[0] + seconds(arc, profile, speedKmh);
					if (t < time[arc.to.index]) {
						time[arc.to.index] = t;
						via[arc.to.index] = arc;
						queue.add(new double[] { t, arc.to.index });
					}
				}
			}
			for (Object[] stop : stopsAt.getOrDefault(v, Collections.emptyList())) {
				Line line = (Line) stop[0];
				int i = (Integer) stop[1];
				for (boolean forward : new boolean[] { true, false }) {
					int departure = line.departure(i, forward, head[0]);
					for (int j = forward ? i + 1 : i - 1; j >= 0 && j < line.stops.size(); j += forward ? 1 : -1) {
						int arrival = departure + line.offset(j, forward) - line.offset(i, forward);
						Vertex target = line.stops.get(j);
						if (arrival < time[target.index]) {
							time[target.index] = arrival;
							via[target.index] = new Ride(line, forward, i, j, departure, arrival);
							queue.add(new double[] { arrival, target.index });
						}
					}
				}
			}
		}
		if (time[to.index] == Double.POSITIVE_INFINITY) {
			return null;
		}
		Path path = new Path();
		Vertex v = to;
		while (via[v.index] != null) {
			Object part = via[v.index];
			path.parts.add(part);
			if (part instanceof Arc) {
				Arc arc = (Arc) part;
				path.seconds.add(seconds(arc, profile, speedKmh));
				v = arc.from;
			} else {
				Ride ride = (Ride) part;
				path.seconds.add((double) (ride.arrival - ride.departure));
				v = ride.line.stops.get(ride.fromStop);
			}
		}
		Collections.reverse(path.parts);
		Collections.reverse(path.seconds);
		return path;
	}

	// ------------------------------------------------------------------ geometry

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * Where the point lies along a line of points (lat, lon): {distance in metres to the line,
	 * position along it as segment index plus fraction}. Metres on a local flat projection.
	 */
	static double[] along(double lat, double lon, List<double[]> line) {
		double best = Double.MAX_VALUE;
		double position = 0;
		double kx = Math.cos(Math.toRadians(lat)) * Math.PI / 180 * EARTH_RADIUS;
		double ky = Math.PI / 180 * EARTH_RADIUS;
		for (int i = 0; i + 1 < line.size(); i++) {
			double ax = (line.get(i)[1] - lon) * kx, ay = (line.get(i)[0] - lat) * ky;
			double bx = (line.get(i + 1)[1] - lon) * kx, by = (line.get(i + 1)[0] - lat) * ky;
			double dx = bx - ax, dy = by - ay;
			double length2 = dx * dx + dy * dy;
			double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length2));
			double px = ax + t * dx, py = ay + t * dy;
			double d = Math.sqrt(px * px + py * py);
			if (d < best) {
				best = d;
				position = i + t;
			}
		}
		return new double[] { best, position };
	}

	/** "HH:mm" as seconds of the day. */
	static int clock(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
	}
}
