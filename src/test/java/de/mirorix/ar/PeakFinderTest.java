/*
 * Drives the peak finder through AppDriver. It opens the finder, feeds accelerometer, magnetometer
 * and GPS readings, draws the screen so each ARMarker computes its place, and then tests which
 * markers a touch on their label hits. ARData holds the markers the app shows, and the tests read
 * them from there. One test calls ARMarker.update directly with a fixed rotation matrix to check
 * bearing, elevation, curvature, range and dragging. Order matters: sensors are fed before the
 * finder opens, markers exist only after the background load, and hit tests mean something only
 * after a draw.
 */
package de.mirorix.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.location.Location;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The peak finder from the tools menu, and the rules that place its markers. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeakFinderTest {

	/** Innsbruck, in the valley. */
	private static final double LAT = 47.2692, LON = 11.4041, ALT = 574;

	/** Opens the peak finder from the main menu and gets a GPS fix in Innsbruck, the phone held upright facing north. */
	private static AppDriver peakFinder() {
		// Sensors are fed before the finder is opened, so they are known when its screen starts. A
		// fix is fed only after the "GPS" waiting text has been checked.
		AppDriver app = new AppDriver().start();
		app.closeStartDialogs();
		app.tap("Werkzeuge");
		// the phone has an accelerometer and a magnetometer (Robolectric knows a sensor once it is fed)
		holdUpright(app);
		app.tap("Gipfelfinder");
		app.createSurfaces();
		assertTrue(app.texts().contains("GPS wird abgefragt …"));
		app.gps(LAT, LON, ALT);
		// the peaks load in the background behind a progress dialog
		awaitBackground(app, () -> app.dialog() == null);
		holdUpright(app);
		return app;
	}

	/** Waits until the condition holds (AppDriver.settle may miss a pool thread just woken). */
	private static void awaitBackground(AppDriver app, java.util.function.BooleanSupplier condition) {
		// Checks the condition, sleeps 20 ms and settles the app, repeating until the condition
		// holds or five seconds have passed. A timeout returns quietly and leaves the failure to
		// the caller's asserts. An interrupt is rethrown unchecked.
		for (long deadline = System.currentTimeMillis() + 5000; !condition.getAsBoolean()
				&& System.currentTimeMillis() < deadline; app.settle()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Screen up, camera to magnetic north: the field points north (-z) and down (-y). */
	private static void holdUpright(AppDriver app) {
		// Gravity lies only on the y axis, so the device is upright. The field has only y and z
		// parts, so the camera axis points at magnetic north.
		app.sensor(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
		app.sensor(Sensor.TYPE_MAGNETIC_FIELD, 0, -44, -21);
	}

	/** Draws the screen, as the display does, which places the markers. */
	private static void look(AppDriver app) {
		View screen = app.screen();
		// The bitmap exists only as a drawing target of the screen's size and is thrown away; what
		// counts is that drawing places the markers.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Returns the first marker with that exact name, or null when none is loaded.
	 */
	private static ARMarker marker(String name) {
		for (ARMarker marker : ARData.getMarkers()) {
			if (marker.getName().equals(name)) {
				return marker;
			}
		}
		return null;
	}

	/** Whether the marker is drawn: a touch on its label hits it. */
	private static boolean shown(ARMarker marker) {
		// Uses the label bounds from the last draw. A marker that was not placed does not answer a
		// tap on its label.
		RectF label = marker.getLabelBounds();
		return marker.handleClick(label.centerX(), label.centerY());
	}

	@Test
	public void fedPositionAndOrientationPlaceAKnownPeakWhoseTapShowsItsNameAndHeight() {
		AppDriver app = peakFinder();
		// The height from the GPS fix is shown in metres.
		assertTrue(app.texts().toString(), app.texts().contains("574 m"));
		look(app);
		int width = app.screen().getWidth();

		// Birkkarspitze lies 9° east of north, 16 km off: right of the centre; Serles lies south
		ARMarker birkkar = marker("Birkkarspitze (2749 m)");
		assertNotNull(birkkar);
		assertTrue(shown(birkkar));
		RectF label = birkkar.getLabelBounds();
		// The label centre lies right of the middle but inside the third quarter of the width,
		// which matches a bearing slightly east of north.
		assertTrue(label.toString(), label.centerX() > width / 2f && label.centerX() < width * 0.75f);
		// Serles, south of the user, is behind a camera facing north and is not drawn.
		assertFalse(shown(marker("Serles (2718 m)")));

		app.touch(label.centerX(), label.centerY());
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("2749 m"));
		// The distance is shown in kilometres with one decimal.
		assertTrue(texts.contains("16.0 km"));
		// the name in the title bar, without the height in brackets
		assertTrue(texts.stream().anyMatch(text -> text.trim().equals("Birkkarspitze")));

		// back on the camera view, the range bar set to 10 km leaves out the peak 16 km away
		app.back();
		assertTrue(app.texts().contains("Sichtweite"));
		SeekBar range = find(app.screen(), SeekBar.class);
		// Progress 5 is shown as 10 km. After a redraw the marker 16 km away is dropped while the
		// nearer Hafelekarspitze stays.
		range.setProgress(5);
		assertTrue(app.texts().contains("10 km"));
		look(app);
		assertFalse(shown(birkkar));
		assertTrue(shown(marker("Hafelekarspitze (2334 m)")));
	}

	@Test
	public void markerPlacementFollowsBearingElevationCurvatureAndRange() {
		Context context = RuntimeEnvironment.getApplication();
		Location user = new Location("gps");
		user.setLatitude(0);
		user.setLongitude(0);
		user.setAltitude(0);
		// camera looking north at the horizon: screen x east, y up, z south
		float[] north = { 1, 0, 0, 0, 0, -1, 0, 1, 0 };
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));

		// 0.01° north of the user on the equator: 1106 m off; 553 m higher, half as high as far
		ARMarker ahead = peak(context, 0.01, 0, 553, user);
		assertEquals(1105.7, ahead.getDistance(), 1);
		// 90° view angles: the focal length is half the view's size
		assertTrue(ahead.update(north, 400, 300, 90, 90, 150000, 0, 0));
		ahead.draw(canvas);
		assertTrue(ahead.handleClick(200, 75));
		// The centre of the screen, 75 px below the marker, misses it.
		assertFalse(ahead.handleClick(200, 150));
		// dragged by 30 px right and 20 px down
		ahead.update(north, 400, 300, 90, 90, 150000, 30, 20);
		assertTrue(ahead.handleClick(230, 95));
		// beyond the range
		assertFalse(ahead.update(north, 400, 300, 90, 90, 1000, 0, 0));

		// bearing 26.6° east (twice as far north as east): a quarter of the width right of the centre
		ARMarker right = peak(context, 0.01, 0.005 * 110574 / 111320, 0, user);
		assertTrue(right.update(north, 400, 300, 90, 90, 150000, 0, 0));
		right.draw(canvas);
		assertTrue(right.handleClick(300, 150));
		assertFalse(right.handleClick(100, 150));

		// 100 km north, 683 m higher: the earth's curvature, less refraction, puts it on the horizon
		ARMarker far = peak(context, 0.9044, 0, 683, user);
		assertTrue(far.update(north, 400, 300, 90, 90, 150000, 0, 0));
		far.draw(canvas);
		assertTrue(far.handleClick(200, 150));
		// With the arguments 100000, 0 and 0, Calculator gives an angle of -0.391, below the
		// horizontal. The far peak's extra height offsets this angle.
		assertEquals(-0.391, Calculator.calculateAltitudeBasedAngle(100000, 0, 0), 0.001);

		// behind the camera
		ARMarker behind = peak(context, -0.01, 0, 0, user);
		// A point south of the user is behind the camera, so update returns false.
		assertFalse(behind.update(north, 400, 300, 90, 90, 150000, 0, 0));
	}

	private static ARMarker peak(Context context, double lat, double lon, double alt, Location user) {
		// A blank 20×20 icon is enough for hit tests. calcRelativePosition must run before update
		// so distance and bearing exist.
		ARMarker marker = new IconARMarker(context, "Gipfel", lat, lon, alt, Color.WHITE,
				Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		marker.calcRelativePosition(user);
		return marker;
	}

	@Test
	public void tiltingTheCameraDownShowsTheMapAndUpTheCameraAgain() throws InterruptedException {
		AppDriver app = peakFinder();
		// the pitch must stay below -70° for more than half a second (the app's clock is the real one)
		tilt(app, 0, 0, 9.81f);
		assertTrue(Calculator.getPitch() < -70);
		assertTrue(app.texts().contains("Sichtweite"));
		Thread.sleep(600);
		tilt(app, 0, 0, 9.81f);
		assertFalse(app.texts().toString(), app.texts().contains("Sichtweite"));
		// The map is shown in its fragment container once the camera view is gone.
		assertNotNull(app.current().findViewById(R.id.mountain_map_fragment_container));

		// Upright gravity, held over the same half second, brings the camera view and its range
		// bar back.
		tilt(app, 0, 9.81f, 0);
		Thread.sleep(600);
		tilt(app, 0, 9.81f, 0);
		assertTrue(app.texts().contains("Sichtweite"));
	}

	/** Feeds the gravity until the low-pass filter has nearly taken it. */
	private static void tilt(AppDriver app, float x, float y, float z) {
		// Twenty equal readings let the smoothed value come close to the fed one.
		for (int i = 0; i < 20; i++) {
			app.sensor(Sensor.TYPE_ACCELEROMETER, x, y, z);
		}
	}

	@Test
	public void movingOnReplacesThePeaksByThoseSeenFromTheNewPlace() throws InterruptedException {
		AppDriver app = peakFinder();
		// Before the move, the peaks around Innsbruck are loaded and the Großglockner is not.
		assertNotNull(marker("Serles (2718 m)"));
		assertEquals(null, marker("Großglockner (3798 m)"));
		// GPS reports once a second; the app takes one fix per half second of its (real) clock
		app.waitMillis(1000);
		Thread.sleep(600);
		app.gps(47.45, 11.75, 800);
		awaitBackground(app, () -> marker("Großglockner (3798 m)") != null);

		// A fresh MountainDataSource on the current screen lists the peaks for the new position.
		// The shown markers must contain all of them and be just as many.
		MountainDataSource source = new MountainDataSource(app.current());
		List<String> expected = names(source.getMarkers());
		assertTrue(expected.contains("Großglockner (3798 m)"));
		assertFalse(expected.contains("Serles (2718 m)"));
		List<String> shown = names(ARData.getMarkers());
		assertTrue(shown.containsAll(expected));
		assertEquals(expected.size(), shown.size());
	}

	private static List<String> names(List<ARMarker> markers) {
		List<String> names = new ArrayList<>();
		for (ARMarker marker : markers) {
			names.add(marker.getName());
		}
		return names;
	}

	/**
	 * Depth first, the root itself tested first; returns the first match in child order, or null.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
