/*
 * Runs the app end to end: it opens a tour from the tour list, starts route guidance from the
 * details menu, and feeds GPS fixes through AppDriver. After each fix it checks the distance and
 * the direction picture on screen. The fixes run from the tour start, past the junction, to a
 * point 150 m off the way.
 */
package de.mirorix.routeguidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.List;

/** Route guidance along a loaded tour, its crossings from the routing server, fed by GPS fixes. */
@RunWith(AppTestRunner.class)
public class RouteGuidanceTest {

	@Test
	public void guidanceTellsTheNextTurnAndNoticesLeavingTheRoute() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.closeStartDialogs();
		app.tap("Touren");
		app.tap("Tourenliste");
		app.tap("Von der Hungerburg zur Arzler Alm");
		app.waitFor("Details");
		app.tapMenu("Wegbeschreibung");
		// not saved offline: go on without
		app.tap("Später");
		assertTrue(app.current() instanceof RouteGuidanceActivity);

		// at the start: the junction to Mühlau comes first, straight on
		app.gps(47.2866, 11.3986, 860);
		// The test waits until a metre unit is on screen, then expects 606 m to the junction.
		List<String> texts = app.waitFor("m");
		assertTrue(texts.toString(), texts.contains("606"));
		assertEquals(R.drawable.routeguidance_straight, direction(app));

		// past the junction only the hut is left
		app.waitRealMillis(1100);
		app.gps(47.2884, 11.4085, 935);
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("368"));
		assertEquals(R.drawable.routeguidance_target, direction(app));

		// 150 m off the way
		app.waitRealMillis(1100);
		app.gps(47.2870, 11.4090, 900);
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("nicht auf der Route"));
	}

	private static int direction(AppDriver app) {
		// The shadow of the drawable tells which resource it was created from, so the direction is
		// compared as a drawable id.
		ImageView image = (ImageView) app.current().findViewById(R.id.directionImage);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
