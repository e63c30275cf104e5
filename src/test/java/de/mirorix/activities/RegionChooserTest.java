/*
 * Tests the region chooser between an activity of the tours menu and its list. Choosing a named
 * region, going down the geographic tree, searching a place and using the own position each filter
 * the list. Titles are sorted before comparing, since only which tours are listed is asserted, not
 * their order.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.List;

/** The region chooser between a category and its list, against the stand-in's region tree. */
@RunWith(AppTestRunner.class)
public class RegionChooserTest {

	/** The region chooser for the tours of one activity (one category: the list loads in one go). */
	private static AppDriver regionsOf(String activity) {
		AppDriver app = new AppDriver().start();
		app.closeStartDialogs();
		// "Touren" is tapped twice: first in the main menu, then as the entry of the same name in
		// its submenu.
		app.tap("Touren");
		app.tap("Touren");
		app.tap(activity);
		assertTrue(app.describe(), app.current() instanceof RegionChooserActivity);
		return app;
	}

	@Test
	public void theChosenRegionFiltersTheList() {
		AppDriver app = regionsOf("Bergtour");
		List<String> texts = app.texts();
		// containsAll checks that these regions are offered without fixing their order.
		assertTrue(texts.toString(), texts.containsAll(List.of("Innsbruck und Umgebung", "Karwendel", "Stubaital", "Gebirge")));
		app.tap("Karwendel");
		app.waitFor("Hafelekarspitze über den Goetheweg");
		assertEquals(List.of("Hafelekarspitze über den Goetheweg"), app.listTitles().stream().sorted().toList());
	}

	@Test
	public void theGeographicChoiceGoesDownToTheRegionsOfTheProvince() {
		AppDriver app = regionsOf("Wandern");
		app.tap("Geografisch");
		// the first country and province with content, and a region of that province
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Österreich (Land)", "Tirol (Bundesland)", "Innsbruck und Umgebung (Urlaubsregion)")));
		// Confirming picks the deepest level offered, the region of the province.
		app.tap("Region wählen");
		app.waitFor("Zirbenweg am Patscherkofel");
		assertEquals(List.of("Von der Hungerburg zur Arzler Alm", "Zirbenweg am Patscherkofel"), app.listTitles().stream().sorted().toList());
	}

	@Test
	public void aSearchedPlaceOffersTheRegionsAroundIt() {
		AppDriver app = regionsOf("Bergtour");
		app.tap("Suche");
		app.type("Suche", "Igls");
		app.submit("Igls");
		// the most local region first
		List<String> texts = app.waitFor("Innsbruck und Umgebung");
		// The indexes must rise from the local region to the province to the country.
		assertTrue(texts.toString(), texts.indexOf("Innsbruck und Umgebung") < texts.indexOf("Tirol"));
		assertTrue(texts.indexOf("Tirol") < texts.indexOf("Österreich"));
		assertFalse(texts.contains("Stubaital"));

		app.tap("Innsbruck und Umgebung");
		app.waitFor("Rangger Köpfl von Oberperfuss");
		assertEquals(List.of("Hafelekarspitze über den Goetheweg", "Rangger Köpfl von Oberperfuss"), app.listTitles().stream().sorted().toList());
	}

	@Test
	public void theOwnPositionListsTheToursOfItsRegions() {
		AppDriver app = regionsOf("Wandern");
		// Services are hosted only here, since this test alone needs a position.
		app.hostServices();
		app.tap("Aktuelle Position");
		// in the Karwendel, north of Innsbruck's region
		app.gps(47.45, 11.50, 1200);
		app.waitFor("Von der Hungerburg zur Arzler Alm");
		// Only the hut tour is listed for a position outside Innsbruck's region. describe() serves
		// as the failure message.
		assertEquals(app.describe(), List.of("Von der Hungerburg zur Arzler Alm"), app.listTitles().stream().sorted().toList());
	}
}
