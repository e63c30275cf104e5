// PDF service stand-in: the PDF service on the API host that the app's PDF download asks
// (MyApplication.getPdfHostUrl() + "generatePdf?..."). Path:
//   GET /itextpdf2/generatePdf?requestType=result&ids=<id,...>&layout=<tour|pocketTour>
//       &scale=<s25k|s50k|s100k|s250k|s500k>&maptype=<summer|winter>&workplace=<project>
//       &blocks=<block,...>&language=<lang>&fallback=<true|false>
// It checks the request against the stand-in's data and makes a real PDF (written by Pdf) of each
// object from its data, with the blocks asked for, in their order: hardfacts (length, time,
// ascent, altitudes, difficulty, season, properties), map (an overview map of the track, fitted to
// the page, with its scale), mapDetail (the track at the asked scale, on as many sheets as it
// needs), detail (the texts), comments, pois (the linked points of interest), pics (the pictures,
// as their colours and titles), legend, pocket (the pocket tour: map at the asked scale and the
// facts on one folded page) and foldingInstruction.
package contentapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PdfApi {

	/** The scales by their codes. */
	static final Map<String, Integer> SCALES = new LinkedHashMap<>();
	static {
		SCALES.put("s25k", 25000);
		SCALES.put("s50k", 50000);
		SCALES.put("s100k", 100000);
		SCALES.put("s250k", 250000);
		SCALES.put("s500k", 500000);
	}
	static final List<String> BLOCKS = Arrays.asList("hardfacts", "map", "mapDetail", "detail", "comments", "pois", "pics",
			"legend", "pocket", "foldingInstruction");
	private static final List<String> LAYOUTS = Arrays.asList("tour", "pocketTour");
	private static final List<String> MAP_TYPES = Arrays.asList("summer", "winter");
	private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	private static final String[] MONTH_NAMES = { "Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez" };
	private static final String[] DIFFICULTIES = { "", "leicht", "mittel", "schwer" };

	private static final float LEFT = 40;
	private static final float RIGHT = Pdf.WIDTH - 40;
	private static final float TOP = Pdf.HEIGHT - 60;
	private static final float BOTTOM = 55;
	private static final int TRACK = 0xC0392B;
	private static final int START = 0x2E8B3A;
	private static final int END = 0x1F4E9A;
	/** Points on paper for one metre on the ground at the scale 1 : 1. */
	private static final double POINTS_PER_METRE = 72 / 0.0254;

	private final ContentData mData;

	PdfApi(ContentData data) {
		mData = data;
	}

	static boolean serves(String rawPath) {
		return rawPath.equals("/itextpdf2/generatePdf");
	}

	ContentApi.Answer answer(String method, Map<String, String> query) {
		if (!method.equals("GET") && !method.equals("HEAD")) {
			ContentApi.Answer answer = bad(405, "only GET");
			answer.headers.put("Allow", "GET, HEAD");
			return answer;
		}
		if (!"result".equals(query.get("requestType"))) {
			return bad(400, "requestType must be result");
		}
		if (!mData.project.get("projectId").getAsString().equals(query.get("workplace"))) {
			return bad(404, "unknown workplace " + query.get("workplace"));
		}
		String layout = query.get("layout");
		Integer scale = SCALES.get(query.get("scale"));
		String mapType = query.get("maptype");
		if (!LAYOUTS.contains(layout) || scale == null || !MAP_TYPES.contains(mapType)) {
			return bad(400, "layout, scale or maptype unknown: " + layout + ", " + query.get("scale") + ", " + mapType);
		}
		if (!mData.textsAvailable(query.get("language"), "true".equals(query.get("fallback")))) {
			return bad(400, "no texts in language " + query.get("language"));
		}
		List<String> blocks = new ArrayList<>();
		for (String block : String.valueOf(query.get("blocks")).split(",")) {
			if (!BLOCKS.contains(block.trim())) {
				return bad(400, "unknown block " + block);
			}
			blocks.add(block.trim());
		}
		List<JsonObject> objects = new ArrayList<>();
		for (String id : String.valueOf(query.get("ids")).split(",")) {
			JsonObject o = mData.objects.get(id.trim());
			if (o == null) {
				return bad(404, "unknown object " + id);
			}
			objects.add(o);
		}

		String title = objects.size() == 1 ? objects.get(0).get("title").getAsString() : objects.size() + " Touren";
		Document document = new Document(new Pdf(title), mapType.equals("winter"));
		for (JsonObject o : objects) {
			document.object(o, blocks, scale);
		}
		ContentApi.Answer answer = new ContentApi.Answer(200, "application/pdf", document.finish());
		answer.headers.put("Content-Disposition", "attachment; filename=\"" + title.replaceAll("[^A-Za-z0-9]+", "-") + ".pdf\"");
		return answer;
	}

	private static ContentApi.Answer bad(int status, String message) {
		return new ContentApi.Answer(status, "text/plain; charset=utf-8", message.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** The pages being laid out, with the place where the next line goes. */
	private final class Document {
		final Pdf pdf;
		final boolean winter;
		float y;
		String header = "";

		Document(Pdf pdf, boolean winter) {
			this.pdf = pdf;
			this.winter = winter;
		}

		void object(JsonObject o, List<String> blocks, int scale) {
			JsonObject source = mData.project.getAsJsonObject("source");
			header = (source != null ? source.get("name").getAsString() + " · " : "") + o.get("title").getAsString();
			newPage();
			for (String line : Pdf.wrap(o.get("title").getAsString(), 20, true, RIGHT - LEFT)) {
				pdf.text(LEFT, y - 20, 20, true, line);
				y -= 26;
			}
			y -= 6;
			double[][] track = track(o);
			for (String block : blocks) {
				switch (block) {
					case "hardfacts":
						hardFacts(o);
						break;
					case "map":
						overviewMap(track);
						break;
					case "mapDetail":
						detailMap(track, scale);
						break;
					case "detail":
						details(o);
						break;
					case "comments":
						comments(o);
						break;
					case "pois":
						pois(o);
						break;
					case "pics":
						pictures(o);
						break;
					case "legend":
						legend();
						break;
					case "pocket":
						pocket(o, track, scale);
						break;
					case "foldingInstruction":
						foldingInstruction();
						break;
					default:
						break;
				}
			}
		}

		byte[] finish() {
			int pages = pdf.pageCount();
			for (int i = 0; i < pages; i++) {
				pdf.onPage(i);
				pdf.colour(0x666666, true);
				String footer = "Seite " + (i + 1) + " von " + pages;
				pdf.text(RIGHT - Pdf.width(footer, 8, false), 30, 8, false, footer);
			}
			return pdf.toBytes();
		}

		void newPage() {
			pdf.newPage();
			pdf.colour(0x666666, true);
			pdf.text(LEFT, Pdf.HEIGHT - 35, 8, false, header);
			pdf.colour(0xBBBBBB, false);
			pdf.lineWidth(0.5f);
			pdf.line(LEFT, Pdf.HEIGHT - 42, RIGHT, Pdf.HEIGHT - 42);
			pdf.colour(0, true);
			pdf.colour(0, false);
			y = TOP;
		}

		/** Makes room for the height, on a new page if this one hasn't it. */
		void room(float height) {
			if (y - height < BOTTOM) {
				newPage();
			}
		}

		void heading(String text) {
			room(40);
			y -= 10;
			pdf.text(LEFT, y - 13, 13, true, text);
			y -= 20;
		}

		void paragraph(String text, float size, boolean bold) {
			for (String line : Pdf.wrap(text, size, bold, RIGHT - LEFT)) {
				room(size * 1.35f);
				pdf.text(LEFT, y - size, size, bold, line);
				y -= size * 1.35f;
			}
			y -= size * 0.5f;
		}

		/** Rows of label and value, two pairs a row. */
		void facts(List<String[]> facts) {
			float column = (RIGHT - LEFT) / 2;
			for (int i = 0; i < facts.size(); i += 2) {
				room(15);
				for (int j = 0; j < 2 && i + j < facts.size(); j++) {
					float x = LEFT + j * column;
					pdf.text(x, y - 10, 10, true, facts.get(i + j)[0]);
					pdf.text(x + 105, y - 10, 10, false, facts.get(i + j)[1]);
				}
				y -= 15;
			}
			y -= 5;
		}

		void hardFacts(JsonObject o) {
			heading("Auf einen Blick");
			List<String[]> facts = new ArrayList<>();
			if (o.has("length")) {
				facts.add(new String[] { "Strecke", String.format(Locale.GERMAN, "%.1f km", o.get("length").getAsDouble() / 1000) });
			}
			if (o.has("time")) {
				int minutes = o.getAsJsonObject("time").get("min").getAsInt();
				facts.add(new String[] { "Dauer", String.format(Locale.GERMAN, "%d:%02d h", minutes / 60, minutes % 60) });
			}
			JsonObject elevation = o.has("elevation") ? o.getAsJsonObject("elevation") : null;
			if (elevation != null) {
				facts.add(new String[] { "Aufstieg", elevation.get("ascent").getAsInt() + " m" });
				facts.add(new String[] { "Abstieg", elevation.get("descent").getAsInt() + " m" });
				facts.add(new String[] { "Tiefster Punkt", elevation.get("minAltitude").getAsInt() + " m" });
				facts.add(new String[] { "Höchster Punkt", elevation.get("maxAltitude").getAsInt() + " m" });
			}
			JsonObject rating = o.has("rating") ? o.getAsJsonObject("rating") : null;
			if (rating != null) {
				int difficulty = rating.get("difficulty").getAsInt();
				facts.add(new String[] { "Schwierigkeit", difficulty >= 1 && difficulty <= 3 ? DIFFICULTIES[difficulty] : String.valueOf(difficulty) });
				if (rating.has("condition")) {
					facts.add(new String[] { "Kondition", rating.get("condition").getAsInt() + " von 6" });
				}
			}
			for (String[] field : new String[][] { { "businessHours", "Öffnungszeiten" }, { "fee", "Eintritt" }, { "priceText", "Preis" },
					{ "durationText", "Dauer" } }) {
				if (o.has(field[0])) {
					facts.add(new String[] { field[1], o.get(field[0]).getAsString() });
				}
			}
			facts(facts);
			if (o.has("season")) {
				List<String> months = new ArrayList<>();
				for (int m = 0; m < 12; m++) {
					JsonElement open = o.getAsJsonObject("season").get(MONTHS[m]);
					if (open != null && open.getAsBoolean()) {
						months.add(MONTH_NAMES[m]);
					}
				}
				paragraph("Beste Jahreszeit: " + (months.isEmpty() ? "keine Angabe" : String.join(", ", months)), 10, false);
			}
			if (o.has("properties")) {
				List<String> properties = new ArrayList<>();
				for (JsonElement p : o.getAsJsonObject("properties").getAsJsonArray("property")) {
					properties.add(p.getAsJsonObject().get("text").getAsString());
				}
				paragraph("Eigenschaften: " + String.join(", ", properties), 10, false);
			}
		}

		void details(JsonObject o) {
			if (o.has("shortText")) {
				room(30);
				paragraph(o.get("shortText").getAsString(), 11, true);
			}
			for (String[] field : new String[][] { { "longText", "Beschreibung" }, { "directions", "Wegbeschreibung" },
					{ "startingPointDescr", "Start" }, { "destination", "Ziel" }, { "publicTransit", "Anreise mit Bus und Bahn" },
					{ "parking", "Parken" }, { "equipment", "Ausrüstung" }, { "safetyGuidelines", "Sicherheitshinweise" },
					{ "tip", "Tipp des Autors" } }) {
				if (o.has(field[0])) {
					heading(field[1]);
					paragraph(o.get(field[0]).getAsString(), 10, false);
				}
			}
			if (o.has("author")) {
				paragraph("Autor: " + o.get("author").getAsString(), 8, false);
			}
		}

		void comments(JsonObject o) {
			heading("Kommentare");
			if (CommunityApi.comments(o).size() == 0) {
				paragraph("Noch keine Kommentare.", 10, false);
				return;
			}
			for (JsonElement c : CommunityApi.comments(o)) {
				JsonObject comment = c.getAsJsonObject();
				if (comment.has("meta") && comment.getAsJsonObject("meta").has("author")) {
					paragraph(comment.getAsJsonObject("meta").get("author").getAsString(), 10, true);
				}
				if (comment.has("description")) {
					paragraph(comment.get("description").getAsString(), 10, false);
				}
			}
		}

		/** The points of interest the object links to, with their types and short texts. */
		void pois(JsonObject o) {
			List<String> ids = new ArrayList<>();
			if (o.has("pois")) {
				for (JsonElement p : o.getAsJsonObject("pois").getAsJsonArray("poi")) {
					ids.add(p.getAsJsonObject().get("id").getAsString());
				}
			}
			if (o.has("relatedOOI")) {
				for (JsonElement id : o.getAsJsonArray("relatedOOI")) {
					if (!ids.contains(id.getAsString())) {
						ids.add(id.getAsString());
					}
				}
			}
			heading("Sehenswertes am Weg");
			int listed = 0;
			for (String id : ids) {
				JsonObject poi = mData.objects.get(id);
				if (poi == null) {
					continue;
				}
				String type = mData.type(poi);
				String kind = type.equals("hut") ? "Hütte" : type.equals("condition") ? "Aktuelle Bedingung" : type.equals("offer") ? "Angebot" : "Sehenswürdigkeit";
				paragraph(poi.get("title").getAsString() + " (" + kind + ")", 10, true);
				if (poi.has("shortText")) {
					paragraph(poi.get("shortText").getAsString(), 10, false);
				}
				listed++;
			}
			if (listed == 0) {
				paragraph("Keine Punkte am Weg verzeichnet.", 10, false);
			}
		}

		/** Each picture as a box in its colour (the image service's colour of it), with its title. */
		void pictures(JsonObject o) {
			if (!o.has("images") || o.getAsJsonArray("images").size() == 0) {
				return;
			}
			float w = (RIGHT - LEFT - 15) / 2;
			float h = w * 2 / 3;
			room(h + 60);
			heading("Bilder");
			int column = 0;
			for (JsonElement e : o.getAsJsonArray("images")) {
				JsonObject image = e.getAsJsonObject();
				if (column == 0) {
					room(h + 20);
				}
				float x = LEFT + column * (w + 15);
				pdf.colour(Png.colourFor("image " + image.get("id").getAsString()), true);
				pdf.rect(x, y - h, w, h, true);
				pdf.colour(0, true);
				pdf.text(x, y - h - 11, 9, false, image.has("title") ? image.get("title").getAsString() : "");
				column = 1 - column;
				if (column == 0) {
					y -= h + 20;
				}
			}
			if (column == 1) {
				y -= h + 20;
			}
		}

		void legend() {
			heading("Legende");
			room(50);
			pdf.colour(TRACK, false);
			pdf.lineWidth(2);
			pdf.line(LEFT, y - 6, LEFT + 30, y - 6);
			pdf.colour(0, true);
			pdf.text(LEFT + 40, y - 9, 10, false, "Tourverlauf");
			pdf.colour(START, true);
			pdf.circle(LEFT + 15, y - 22, 4);
			pdf.colour(0, true);
			pdf.text(LEFT + 40, y - 25, 10, false, "Start");
			pdf.colour(END, true);
			pdf.circle(LEFT + 15, y - 38, 4);
			pdf.colour(0, true);
			pdf.text(LEFT + 40, y - 41, 10, false, "Ziel");
			y -= 50;
		}

		/** The whole track fitted into the width of the page, at most 260 points high. */
		void overviewMap(double[][] track) {
			heading("Übersichtskarte");
			double[] extent = extent(track);
			float w = RIGHT - LEFT;
			float h = 260;
			double pointsPerMetre = Math.min(w / extent[2], h / extent[3]);
			room(h + 30);
			map(track, LEFT, y - h, w, h, extent[0] + extent[2] / 2, extent[1] + extent[3] / 2, pointsPerMetre);
			y -= h + 8;
			scaleBar(LEFT, y, pointsPerMetre);
			String text = "ca. " + scaleText(Math.round(POINTS_PER_METRE / pointsPerMetre / 1000) * 1000);
			pdf.text(RIGHT - Pdf.width(text, 9, false), y - 10, 9, false, text);
			y -= 22;
		}

		/** The track at the scale, on as many sheets as its extent needs (columns by rows). */
		void detailMap(double[][] track, int scale) {
			double pointsPerMetre = POINTS_PER_METRE / scale;
			double[] extent = extent(track);
			float w = RIGHT - LEFT;
			float h = TOP - BOTTOM - 60;
			int columns = (int) Math.max(1, Math.ceil(extent[2] * pointsPerMetre / w));
			int rows = (int) Math.max(1, Math.ceil(extent[3] * pointsPerMetre / h));
			// the sheets together are centred on the track
			double left = extent[0] + extent[2] / 2 - columns * w / pointsPerMetre / 2;
			double top = extent[1] + extent[3] / 2 + rows * h / pointsPerMetre / 2;
			int sheet = 0;
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					sheet++;
					newPage();
					String title = "Detailkarte " + scaleText(scale)
							+ (rows * columns > 1 ? " – Blatt " + sheet + " von " + rows * columns : "");
					pdf.text(LEFT, y - 13, 13, true, title);
					y -= 25;
					double centreX = left + (column + 0.5) * w / pointsPerMetre;
					double centreY = top - (row + 0.5) * h / pointsPerMetre;
					map(track, LEFT, y - h, w, h, centreX, centreY, pointsPerMetre);
					y -= h + 8;
					scaleBar(LEFT, y, pointsPerMetre);
					y -= 22;
				}
			}
		}

		/** The pocket tour: the map at the scale on the upper half, the facts on the lower, with the fold lines. */
		void pocket(JsonObject o, double[][] track, int scale) {
			if (y < Pdf.HEIGHT / 2 + 150) {
				newPage();
			}
			double pointsPerMetre = POINTS_PER_METRE / scale;
			double[] extent = extent(track);
			float w = RIGHT - LEFT;
			float h = y - Pdf.HEIGHT / 2 - 60;
			pdf.text(LEFT, y - 13, 13, true, "Taschenkarte " + scaleText(scale));
			y -= 25;
			map(track, LEFT, y - h, w, h, extent[0] + extent[2] / 2, extent[1] + extent[3] / 2, pointsPerMetre);
			scaleBar(LEFT, y - h - 8, pointsPerMetre);
			pdf.colour(0x888888, false);
			pdf.lineWidth(0.5f);
			pdf.dash(4);
			pdf.line(20, Pdf.HEIGHT / 2, Pdf.WIDTH - 20, Pdf.HEIGHT / 2);
			pdf.line(Pdf.WIDTH / 2, 20, Pdf.WIDTH / 2, Pdf.HEIGHT - 50);
			pdf.dash(0);
			pdf.colour(0, false);
			y = Pdf.HEIGHT / 2 - 15;
			hardFacts(o);
			if (o.has("directions")) {
				heading("Wegbeschreibung");
				paragraph(o.get("directions").getAsString(), 9, false);
			}
		}

		void foldingInstruction() {
			heading("Faltanleitung");
			paragraph("1. Das Blatt entlang der waagrechten gestrichelten Linie falten, die Karte nach außen.", 10, false);
			paragraph("2. Dann entlang der senkrechten gestrichelten Linie falten.", 10, false);
			paragraph("3. Die Taschenkarte passt so in jede Jackentasche.", 10, false);
		}

		/**
		 * A map frame at x, y (lower left) of w by h points, centred on the point centreX, centreY
		 * (metres), at the given points per metre: the track with its start and end, clipped to the frame.
		 */
		void map(double[][] track, float x, float y, float w, float h, double centreX, double centreY, double pointsPerMetre) {
			pdf.colour(winter ? 0xEEF3F8 : 0xE8F0DC, true);
			pdf.rect(x, y, w, h, true);
			pdf.clip(x, y, w, h);
			float[] xy = new float[track.length * 2];
			for (int i = 0; i < track.length; i++) {
				xy[2 * i] = (float) (x + w / 2 + (track[i][0] - centreX) * pointsPerMetre);
				xy[2 * i + 1] = (float) (y + h / 2 + (track[i][1] - centreY) * pointsPerMetre);
			}
			pdf.colour(TRACK, false);
			pdf.lineWidth(2.5f);
			if (track.length > 1) {
				pdf.polyline(xy);
			}
			pdf.colour(START, true);
			pdf.circle(xy[0], xy[1], 5);
			if (track.length > 1) {
				pdf.colour(END, true);
				pdf.circle(xy[xy.length - 2], xy[xy.length - 1], 5);
			}
			pdf.restore();
			pdf.colour(0x555555, false);
			pdf.lineWidth(0.8f);
			pdf.rect(x, y, w, h, false);
			pdf.colour(0, true);
			pdf.colour(0, false);
		}

		/** A bar of a round length (at most 150 points) with its length written beside it. */
		void scaleBar(float x, float y, double pointsPerMetre) {
			int[] lengths = { 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000 };
			int metres = lengths[0];
			for (int length : lengths) {
				if (length * pointsPerMetre <= 150) {
					metres = length;
				}
			}
			float bar = (float) (metres * pointsPerMetre);
			pdf.lineWidth(2);
			pdf.line(x, y - 6, x + bar, y - 6);
			pdf.lineWidth(0.8f);
			pdf.line(x, y - 2, x, y - 10);
			pdf.line(x + bar, y - 2, x + bar, y - 10);
			pdf.text(x + bar + 6, y - 10, 9, false, metres >= 1000 ? metres / 1000 + " km" : metres + " m");
		}
	}

	/** "1 : 25 000" */
	private static String scaleText(long scale) {
		return "1 : " + String.format(Locale.ROOT, "%,d", scale).replace(',', ' ');
	}

	/** The object's points in metres east and north of 0° E, 0° N at the latitude of its start (equirectangular). */
	private static double[][] track(JsonObject o) {
		List<double[]> points = new ArrayList<>();
		if (o.has("geometry")) {
			for (String point : o.get("geometry").getAsString().trim().split("\\s+")) {
				String[] v = point.split(",");
				points.add(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]) });
			}
		} else if (o.has("startingPoint")) {
			JsonObject p = o.getAsJsonObject("startingPoint");
			points.add(new double[] { p.get("lon").getAsDouble(), p.get("lat").getAsDouble() });
		}
		if (points.isEmpty()) {
			points.add(new double[] { 0, 0 });
		}
		double cosLat = Math.cos(Math.toRadians(points.get(0)[1]));
		double[][] track = new double[points.size()][];
		for (int i = 0; i < points.size(); i++) {
			track[i] = new double[] { points.get(i)[0] * 111320 * cosLat, points.get(i)[1] * 110574 };
		}
		return track;
	}

	/** Left, bottom, width and height of the track in metres, with a margin of a tenth, at least 500 m square. */
	private static double[] extent(double[][] track) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[] p : track) {
			minX = Math.min(minX, p[0]);
			maxX = Math.max(maxX, p[0]);
			minY = Math.min(minY, p[1]);
			maxY = Math.max(maxY, p[1]);
		}
		double w = Math.max(500, (maxX - minX) * 1.2);
		double h = Math.max(500, (maxY - minY) * 1.2);
		return new double[] { (minX + maxX - w) / 2, (minY + maxY - h) / 2, w, h };
	}
}
