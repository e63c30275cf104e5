// Content API stand-in: the elevation profiles of the tours. A tour whose track carries altitudes
// has a profile: its details name it (elevationProfile {id}), and the image service draws it
// (/img/<w>/<h>/<fit>/<profile id>/t) from the track: the altitude over the distance walked.
package contentapi;

import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

final class ElevationProfiles {

	/** A profile's id is this prefix and the tour's id. */
	private static final String PREFIX = "9";

	private final ContentData mData;

	ElevationProfiles(ContentData data) {
		mData = data;
	}

	/** The id of the tour's profile, or null if the object is no tour or its track has no altitudes. */
	String idFor(JsonObject o) {
		if (!mData.type(o).equals("tour")) {
			return null;
		}
		int withAltitude = 0;
		for (double[] p : WeatherApi.points(o)) {
			withAltitude += p.length > 2 ? 1 : 0;
		}
		return withAltitude >= 2 ? PREFIX + o.get("id").getAsString() : null;
	}

	/** The object's details with elevationProfile {id} added where the object has a profile. */
	JsonObject withProfile(JsonObject details, JsonObject o) {
		String id = idFor(o);
		if (id != null) {
			JsonObject profile = new JsonObject();
			profile.addProperty("id", id);
			details.add("elevationProfile", profile);
		}
		return details;
	}

	/** The profile drawn as a width x height PNG, or null if the id is no profile's. */
	byte[] png(String id, int width, int height) {
		JsonObject tour = id.startsWith(PREFIX) ? mData.objects.get(id.substring(PREFIX.length())) : null;
		if (tour == null || !id.equals(idFor(tour))) {
			return null;
		}
		List<double[]> points = WeatherApi.points(tour);
		points.removeIf(p -> p.length < 3);
		double[] distance = new double[points.size()];
		double lowest = Double.MAX_VALUE, highest = -Double.MAX_VALUE;
		for (int i = 0; i < points.size(); i++) {
			distance[i] = i == 0 ? 0 : distance[i - 1] + WeatherApi.distanceKm(points.get(i - 1), points.get(i));
			lowest = Math.min(lowest, points.get(i)[2]);
			highest = Math.max(highest, points.get(i)[2]);
		}
		// a tenth of the height as room above and below the curve, at least 20 m
		double room = Math.max(20, (highest - lowest) / 10);
		double bottom = lowest - room, top = highest + room;
		double total = Math.max(distance[distance.length - 1], 0.001);
		int pad = Math.max(2, Math.min(width, height) / 20);
		double plotWidth = width - 2.0 * pad, plotHeight = height - 2.0 * pad;

		Path2D.Double curve = new Path2D.Double();
		for (int i = 0; i < points.size(); i++) {
			double x = pad + distance[i] / total * plotWidth;
			double y = pad + (top - points.get(i)[2]) / (top - bottom) * plotHeight;
			if (i == 0) {
				curve.moveTo(x, y);
			} else {
				curve.lineTo(x, y);
			}
		}
		Path2D.Double area = new Path2D.Double(curve);
		area.lineTo(pad + plotWidth, pad + plotHeight);
		area.lineTo(pad, pad + plotHeight);
		area.closePath();

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0xC8E6C9));
		g.fill(area);
		g.setColor(new Color(0x2E7D32));
		g.setStroke(new BasicStroke(Math.max(1f, width / 200f)));
		g.draw(curve);
		g.setColor(Color.GRAY);
		g.setStroke(new BasicStroke(1f));
		g.drawLine(pad, pad, pad, pad + (int) plotHeight);
		g.drawLine(pad, pad + (int) plotHeight, pad + (int) plotWidth, pad + (int) plotHeight);
		g.dispose();

		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
