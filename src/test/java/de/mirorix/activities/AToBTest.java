/*
 * Drives the A-to-B routing screen end to end through an AppDriver. A GPS fix sets the start, and
 * a place search or a long press on the map sets the destination. The shown route summary is then
 * checked. The first test routes twice from one position and moves B by converting a coordinate to
 * a screen point. The second puts the device far away, so the route request yields only a failure
 * toast. Each test starts its own app instance, so the tests share no state.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.fragments.AToBMapFragment;
import de.mirorix.fragments.MarkerMapFragment;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.List;

/** A-to-B routing: start from the own position, destination from the address search or a map tap, route on the map. */
@RunWith(AppTestRunner.class)
public class AToBTest {

	@Test
	public void routeFromTheOwnPositionToASearchedPlaceAndToATappedPoint() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.closeStartDialogs();
		// at the main station
		app.gps(47.2632, 11.4008, 582);
		app.tap("Planen");
		app.tap("A B Route Guide");
		app.tap("Wandern");
		assertTrue(app.current() instanceof AToBActivity);
		// the map is ready, A taken from the position
		app.waitMillis(1000);
		assertTrue(app.texts().contains("A: Aktuelle Position"));

		app.tap("Suche");
		app.type("Suche", "Hungerburg");
		app.enter("Hungerburg");
		// waitFor returns the screen texts once the expected route length appears. The list
		// doubles as the assertion message, so a failure shows everything on screen.
		List<String> texts = app.waitFor("Strecke: 3.1 km");
		assertTrue(texts.toString(), texts.contains("A: Aktuelle Position\nB: Hungerburg, Innsbruck, Tirol, Österreich"));
		assertTrue(texts.contains("Strecke: 3.1 km"));
		assertTrue(texts.contains("Dauer: 1 Stunde 34 Minuten"));
		// Both markers are found by their content description through the marker helper. A null
		// would mean the route's end points were not drawn.
		assertNotNull(marker(app, "A"));
		assertNotNull(marker(app, "B"));

		// a long press on the map at the zoo moves B there
		MarkerMapFragment mapFragment = (MarkerMapFragment) ((AToBActivity) app.current()).getSupportFragmentManager()
				.findFragmentByTag(AToBMapFragment.MARKERMAP_TAG);
		GoogleMap map = mapFragment.getMap();
		// The projection gives the zoo's position in pixels relative to the map view. The view's
		// window origin is added next because the long press takes window coordinates: a view at
		// (0, 200) and a map point at (300, 400) give a press at (300, 600).
		Point zoo = map.getProjection().toScreenLocation(new LatLng(47.2812, 11.3995));
		int[] origin = new int[2];
		mapFragment.getView().getLocationInWindow(origin);
		app.hold(origin[0] + zoo.x, origin[1] + zoo.y);
		texts = app.waitFor("Strecke: 2.5 km");
		assertTrue(texts.toString(), texts.contains("A: Aktuelle Position\nB: Alpenzoo, Weiherburggasse 37, Innsbruck, Tirol, Österreich"));
		assertTrue(texts.toString(), texts.contains("Strecke: 2.5 km"));
	}

	@Test
	public void placeOffTheNetworkGivesNoRoute() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.closeStartDialogs();
		// far from the routing network: the route request finds no way
		app.gps(47.50, 11.00, 900);
		app.tap("Planen");
		app.tap("A B Route Guide");
		app.tap("Wandern");
		app.waitMillis(1000);
		app.tap("Suche");
		app.type("Suche", "Hungerburg");
		app.enter("Hungerburg");
		// The test waits for the A/B caption rather than a route length, since no "Strecke:" text
		// appears when routing fails.
		List<String> texts = app.waitFor("A: Aktuelle Position\nB: Hungerburg, Innsbruck, Tirol, Österreich");
		assertTrue(texts.toString(), texts.contains("A: Aktuelle Position\nB: Hungerburg, Innsbruck, Tirol, Österreich"));
		assertEquals("Die Routinganfrage lieferte kein Ergebnis.", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// Every text on screen is checked, so that no route summary is shown at all, not even an
		// earlier one.
		for (String text : texts) {
			assertTrue(text, !text.startsWith("Strecke:"));
		}
	}

	/** The marker that the map shows with this title. */
	private static View marker(AppDriver app, String title) {
		// Only the first matching view is returned. An empty search yields null for the caller's
		// assertNotNull.
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		app.screen().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}
}
