/*
 * Drives the app through a scripted session. It starts the app with host services, external
 * storage and media playback in place and shows the first screen, then applies the steps from the
 * steps system property one by one and shows the screen after each. apply maps a step's name to an
 * AppDriver call. show prints the screen's texts, web page lines, new toasts, fetched files and
 * outside intents, and saves a PNG. The two static fields carry toasts and downloads from one show
 * to the next.
 */
package de.mirorix.start;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The start: launches the app and applies the steps of -Dsteps="step;step;..." (see README),
 * printing the texts of each screen and writing a PNG of it under target/start/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	/** The toasts printed so far; the files the last step fetched. */
	private static int sToastsShown;
	/**
	 * Only the downloads step sets this, and show empties it again, so each download is listed
	 * once.
	 */
	private static List<File> sFetched = List.of();

	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.mountExternalStorage();
		app.freeExternalStorage(4096);
		app.playMediaFiles();
		show(app, 0, "start");
		// With no property the string is empty, and splitting it yields one empty step, which is
		// skipped, so only the start screen is shown; n counts only the steps that are applied.
		String steps = System.getProperty("steps", "");
		int n = 1;
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			apply(app, step);
			show(app, n++, step);
		}
	}

	private static void apply(AppDriver app, String step) throws Exception {
		// The limit of 2 keeps later colons in the argument: "sensor:magnetic:1,2,3" gives the
		// name sensor and the argument magnetic:1,2,3, which the sensor case splits again.
		String[] parts = step.split(":", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		switch (parts[0]) {
			case "tap":
				app.tap(arg);
				break;
			case "touch": {
				String[] xy = arg.split(",");
				app.touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			}
			case "surfaces":
				app.createSurfaces();
				break;
			case "qr":
				app.showQrCode(arg);
				break;
			case "longtap":
				app.longTap(arg);
				break;
			case "choose":
				app.tapChoice(arg);
				break;
			case "type": {
				String[] kv = arg.split("=", 2);
				// "type:Beschreibung=text" types text into Beschreibung; without '=' the typed
				// text is empty.
				app.type(kv[0], kv.length > 1 ? kv[1] : "");
				break;
			}
			case "back":
				app.back();
				break;
			case "cancel":
				app.cancelDialog();
				break;
			case "menu":
				app.tapMenu(arg);
				break;
			case "enter":
				app.enter(arg);
				break;
			case "hold": {
				String[] v = arg.split(",");
				app.hold(Float.parseFloat(v[0]), Float.parseFloat(v[1]));
				break;
			}
			case "drag": {
				String[] v = arg.split(",");
				app.drag(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
				break;
			}
			case "web":
				app.loadWebPages();
				break;
			case "link":
				app.tapLink(arg);
				break;
			case "render":
				app.renderWebPages();
				break;
			case "downloads":
				sFetched = app.completeDownloads();
				break;
			case "wait":
				app.waitMillis(Long.parseLong(arg));
				break;
			case "realwait":
				app.waitRealMillis(Long.parseLong(arg));
				break;
			case "gps": {
				String[] v = arg.split(",");
				// The altitude is optional and defaults to 0.
				app.gps(Double.parseDouble(v[0]), Double.parseDouble(v[1]), v.length > 2 ? Double.parseDouble(v[2]) : 0);
				break;
			}
			case "sensor": {
				String[] tv = arg.split(":", 2);
				String[] v = tv[1].split(",");
				float[] values = new float[v.length];
				for (int i = 0; i < v.length; i++) {
					values[i] = Float.parseFloat(v[i]);
				}
				app.sensor(sensorType(tv[0]), values);
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown step: " + step);
		}
	}

	/**
	 * Any name other than the four known ones must be a numeric sensor type; anything else fails
	 * with NumberFormatException.
	 */
	private static int sensorType(String name) {
		switch (name) {
			case "accelerometer":
				return Sensor.TYPE_ACCELEROMETER;
			case "magnetic":
				return Sensor.TYPE_MAGNETIC_FIELD;
			case "pressure":
				return Sensor.TYPE_PRESSURE;
			case "orientation":
				return Sensor.TYPE_ORIENTATION;
			default:
				return Integer.parseInt(name);
		}
	}

	private static void show(AppDriver app, int n, String step) throws Exception {
		if (app.current() == null) {
			System.out.println("== " + n + " " + step + " -> the app has closed");
			return;
		}
		// The number is zero-padded to two digits, so step 3 writes 03.png and the files sort in
		// step order up to 99.
		File png = new File("target/start/" + String.format("%02d", n) + ".png");
		app.screenshot(png);
		System.out.println("== " + n + " " + step + " -> " + app.describe());
		for (String text : app.texts()) {
			System.out.println("   " + text);
		}
		for (String line : app.webPageText()) {
			System.out.println("   page: " + line);
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// Only toasts shown since the last call are printed; sToastsShown then moves to the end of
		// the list.
		for (Toast toast : toasts.subList(sToastsShown, toasts.size())) {
			System.out.println("   toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		sToastsShown = toasts.size();
		for (File file : sFetched) {
			System.out.println("   downloaded: " + file.getName());
		}
		sFetched = List.of();
		if (!app.externalIntents.isEmpty()) {
			System.out.println("   started outside the app: " + app.externalIntents);
		}
		System.out.println("   screenshot: " + png);
	}
}
