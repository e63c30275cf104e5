/*
 * Checks the main menu's map and the map tab of the tour list. The main-map test compares sampled
 * map colours to tell layers apart and shows hut markers from the content panel. It also opens a
 * marker's details, feeds a compass reading and a GPS fix, and follows the scale as the map zooms
 * to the position. The list test expects one marker per tour. Native graphics mode makes drawing
 * produce real pixels, which the colour comparisons need.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import de.mirorix.maps.MapScreen;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.List;

/** The map from the main menu, and the map tab of an object list, against the content API and tile stand-ins. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

	private static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.closeStartDialogs();
		return app;
	}

	@Test
	public void mapShowsTheChosenLayerTheObjectsTheCompassAndTheOwnPosition() {
		AppDriver app = mainMenu();
		app.tap("Karte");
		assertTrue(app.describe(), app.current() instanceof GMapActivity);
		// The sampled colour must differ from blank, which shows that tiles were drawn. The other
		// layer must then give a different colour.
		int seasonMap = MapScreen.mapColour(app);
		assertNotEquals(MapScreen.BLANK, seasonMap);

		app.tap("Kartentyp");
		app.tap("OpenStreetMap Sommer");
		// The layer dialog is cancelled before the next colour is sampled.
		app.cancelDialog();
		int osmMap = MapScreen.mapColour(app);
		assertNotEquals(MapScreen.BLANK, osmMap);
		assertNotEquals(seasonMap, osmMap);

		// the huts of the content panel, those on the screen as markers
		app.tap("Zusätzliche Inhalte");
		// Each panel tap is followed by a wait, so the panel and markers can settle before the
		// next step.
		app.waitMillis(1000);
		app.tap("Hütten");
		app.tap("Zusätzliche Inhalte");
		app.waitMillis(1000);
		assertNotNull(MapScreen.marker(app, "Arzler Alm"));
		assertNull(MapScreen.marker(app, "Pfeishütte"));
		// a marker opens its info window, the info window the details
		app.tap("Arzler Alm");
		// Without a position yet, the info window shows no distance.
		assertTrue(app.texts().toString(), app.texts().contains("Entfernung: Keine Angabe"));
		// The second tap on the same title hits the info window and opens the details with the
		// hut's object id.
		app.tap("Arzler Alm");
		assertTrue(app.describe(), app.current() instanceof DetailsTabActivity);
		assertEquals("1301", app.current().getIntent().getStringExtra("objectId"));
		app.back();

		app.tap("Kompass");
		app.sensor(Sensor.TYPE_ORIENTATION, 90, 0, 0);
		// An orientation of 90 degrees reads as east, shown as "O".
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("O", "90°")));
		app.tap("90°");

		app.gps(47.2692, 11.4041, 574);
		assertTrue(app.texts().toString(), app.texts().contains("47° 16' 9\" N, 11° 24' 15\" O (574 m)"));
		// following the position zooms in
		assertTrue(app.texts().contains("1560 m"));
		app.tap("Aktuelle Position");
		// The scale drops from 1560 m to 195 m, a factor of 8, once the view centres on the
		// position.
		assertTrue(app.texts().toString(), app.texts().contains("195 m"));
	}

	@Test
	public void mapTabOfAnObjectListShowsItsObjects() {
		AppDriver app = mainMenu();
		app.tap("Touren");
		app.tap("Tourenliste");
		app.waitFor("Zirbenweg am Patscherkofel");
		app.tap("Karte");
		for (String title : List.of("Von der Hungerburg zur Arzler Alm", "Zirbenweg am Patscherkofel", "Hafelekarspitze über den Goetheweg",
				"Rangger Köpfl von Oberperfuss", "Mittelgebirgsrunde Igls – Lans – Aldrans", "Winterwanderung von Schönberg nach Mieders")) {
			// The title is the assertion message, naming the tour whose marker is missing.
			assertNotNull(title, MapScreen.marker(app, title));
		}
		app.tap("Zirbenweg am Patscherkofel");
		app.tap("Zirbenweg am Patscherkofel");
		assertTrue(app.describe(), app.current() instanceof DetailsTabActivity);
		assertEquals("1102", app.current().getIntent().getStringExtra("objectId"));
	}
}
