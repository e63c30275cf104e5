/*
 * Opens each measuring tool from the tools menu of a freshly started app, feeds it sensor readings
 * or a GPS fix through AppDriver, and checks what it shows. Texts in ordinary views come from
 * app.texts(). The altimeter and slope views draw their texts themselves, so drawnTexts redraws
 * such a view into a Robolectric canvas and reads the recorded text calls.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;
import de.mirorix.views.CameraPreview;

import java.util.ArrayList;
import java.util.List;

/** Compass, altimeter and slope angle from the tools menu, fed with sensor values and a GPS fix. */
@RunWith(AppTestRunner.class)
public class MeasuringToolsTest {

	@Before
	public void freshDevice() {
		// the app's singletons outlive a test in Robolectric's sandbox
		ReflectionHelpers.setStaticField(LocationManagement.class, "unique", null);
		LocationManagement.CURRENT_LOCATION = null;
	}

	/**
	 * The start dialogs are closed first, then the tools submenu is opened by tapping its label.
	 */
	private static AppDriver toolsMenu() {
		AppDriver app = new AppDriver().start();
		app.closeStartDialogs();
		app.tap("Werkzeuge");
		return app;
	}

	/** The texts that a view draws on the display itself, with their heights (y). */
	static List<ShadowCanvas.TextHistoryEvent> drawnTexts(View view) {
		// A fresh canvas is used for each call, so only this view's drawing is recorded, in
		// drawing order.
		Canvas canvas = new Canvas();
		view.draw(canvas);
		ShadowCanvas shadow = Shadow.extract(canvas);
		List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i));
		}
		return texts;
	}

	private static float heightOf(List<ShadowCanvas.TextHistoryEvent> texts, String text) {
		for (ShadowCanvas.TextHistoryEvent event : texts) {
			// Drawn texts are compared trimmed and the first match wins; a missing text fails with
			// an AssertionError instead of returning a height.
			if (event.text.trim().equals(text)) {
				return event.y;
			}
		}
		throw new AssertionError("\"" + text + "\" is not drawn");
	}

	@Test
	public void compassShowsTheHeadingOfTheOrientationSensor() {
		AppDriver app = toolsMenu();
		// the phone has an orientation sensor (Robolectric knows a sensor once it is fed)
		app.sensor(Sensor.TYPE_ORIENTATION, 0, 0, 0);
		app.tap("Kompass");
		assertTrue(app.current() instanceof CompassActivity);

		// A heading of 100.6 shows as 100°, not 101°, together with the letter O.
		app.sensor(Sensor.TYPE_ORIENTATION, 100.6f, 3, -2);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("O"));
		assertTrue(texts.contains("100°"));
	}

	@Test
	public void altimeterShowsTheHeightOfTheGpsFixOnItsScale() {
		AppDriver app = toolsMenu();
		app.tap("Höhenmesser");
		assertTrue(app.texts().contains("GPS wird abgefragt …"));

		app.gps(47.2692, 11.4041, 1234.4);
		assertNull(app.dialog());
		List<ShadowCanvas.TextHistoryEvent> value = drawnTexts(app.current().findViewById(R.id.altitude_view));
		// The altitude view draws exactly one text: the fix's height of 1234.4, shown as 1234 m.
		assertEquals(1, value.size());
		assertEquals("1234 m", value.get(0).text);
		// the bar with the value stands between the scale's 1000 and 2000 (y grows downwards)
		List<ShadowCanvas.TextHistoryEvent> scale = drawnTexts(app.current().findViewById(R.id.altitude_scale_view));
		float bar = value.get(0).y;
		assertTrue(bar < heightOf(scale, "1000") && bar > heightOf(scale, "2000"));
	}

	@Test
	public void slopeAngleShowsTheSmoothedTiltOverTheCameraPreview() {
		AppDriver app = toolsMenu();
		// the phone has these sensors (Robolectric knows a sensor once it is fed)
		app.sensor(Sensor.TYPE_ORIENTATION, 0, 0, 0);
		app.sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 0);
		app.tap("Hangneigungsmesser");
		View slope = app.current().findViewById(R.id.slope_angle_view);

		// lying flat the measurement is not accurate
		app.sensor(Sensor.TYPE_ORIENTATION, 0, 5, 5);
		assertTrue(app.texts().contains("Achtung"));
		// held upright in portrait
		app.sensor(Sensor.TYPE_ORIENTATION, 0, 80, 0);
		assertFalse(app.texts().contains("Achtung"));
		for (int i = 0; i < 30; i++) {
			// Thirty readings of gravity along y let the smoothed value settle at 90°.
			app.sensor(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
		}
		assertEquals("90°", drawnTexts(slope).get(0).text);

		// over the camera's picture, tilted by 30°: the reading follows smoothly
		app.tap("Foto aufnehmen");
		app.createSurfaces();
		// The action bar is hidden while the camera preview shows.
		assertFalse(((ActionBarActivity) app.current()).getSupportActionBar().isShowing());
		ViewGroup preview = app.current().findViewById(R.id.camera_preview);
		// The camera is read from the preview's mCamera field, so the shadow can confirm that the
		// preview is running.
		Camera camera = ReflectionHelpers.getField((CameraPreview) preview.getChildAt(0), "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		// 4.905 and 8.496 are 9.81 times sin 30° and cos 30°. A fifth of each new reading is mixed
		// in, so the first one moves gravity from (0, 9.81) to about (0.98, 9.55), an angle near
		// 84°; thirty more bring it to 60°.
		app.sensor(Sensor.TYPE_ACCELEROMETER, 4.905f, 8.496f, 0);
		assertEquals("84°", drawnTexts(slope).get(0).text);
		for (int i = 0; i < 30; i++) {
			app.sensor(Sensor.TYPE_ACCELEROMETER, 4.905f, 8.496f, 0);
		}
		assertEquals("60°", drawnTexts(slope).get(0).text);
	}
}
