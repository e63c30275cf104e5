/*
 * Covers two screens. The ski resorts screen is checked with its search, the country list, and a
 * resort's details with its lift and slope tab. The snow report is checked sorted by snow depth
 * and narrowed to one country from its menu. Sorted comparisons are used where list order is not
 * part of the check.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.List;

/** Ski resorts and snow report, against the content API stand-in's ski resorts. */
@RunWith(AppTestRunner.class)
public class SkiresortsTest {

	private static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		// the details screen binds the app's location service
		app.hostServices();
		app.closeStartDialogs();
		return app;
	}

	@Test
	public void resortsOfACountryShowTheirLiftsAndSlopesOpen() {
		AppDriver app = mainMenu();
		app.tap("Winter");
		app.tap("Skigebiete");
		assertTrue(app.describe(), app.current() instanceof SkiresortActivity);
		// a search among the resorts
		app.type("Suche", "Gletscher");
		// The search result must be exactly the one glacier resort. Back then returns to the
		// country list.
		app.submit("Gletscher");
		app.waitFor("Stubaier Gletscher");
		assertEquals(List.of("Stubaier Gletscher"), app.listTitles());
		app.back();

		app.tap("Österreich");
		List<String> texts = app.waitFor("Stubaier Gletscher");
		// the resort in Germany is left out
		assertEquals(List.of("Axamer Lizum", "Skigebiet Patscherkofel", "Stubaier Gletscher"), app.listTitles().stream().sorted().toList());
		// 4 of 5 lifts run; all of the Lizum's are closed
		assertTrue(texts.toString(), texts.contains("80% offen"));
		assertTrue(texts.contains("Geschlossen"));

		app.tap("Skigebiet Patscherkofel");
		assertTrue(app.describe(), app.current() instanceof DetailsTabActivity);
		String page = app.webPage();
		assertTrue(page, page.contains("4/5"));
		// 10.4 of 13.8 km of slopes are open
		assertTrue(page, page.contains("75 %"));
		assertTrue(page, page.contains("85 cm"));

		app.tap("Lifte/Pisten");
		page = app.webPage();
		assertTrue(page, page.contains("Patscherkofelbahn - Offen"));
		assertTrue(page, page.contains("Kinderland - Geschlossen"));
		assertTrue(page, page.contains("Olympiaabfahrt Herren - Geschlossen"));
	}

	@Test
	public void snowReportSortsBySnowDepthAndPicksACountry() {
		AppDriver app = mainMenu();
		app.tap("Winter");
		app.tap("Schneebericht");
		List<String> texts = app.waitFor("Garmisch-Classic");
		assertTrue(texts.toString(), texts.contains("Berg: 215 cm, Tal: 70 cm"));
		app.tap("Schneehöhe");
		// Sorting by snow depth puts the deepest first, here the Stubaier Gletscher.
		assertEquals(List.of("Stubaier Gletscher", "Skigebiet Patscherkofel", "Garmisch-Classic", "Axamer Lizum"), app.listTitles());

		// the country's snow report replaces the list
		app.tapMenu("Land wählen");
		assertTrue(app.describe(), app.current() instanceof SkiresortActivity);
		app.tap("Deutschland");
		app.waitFor("Garmisch-Classic");
		assertEquals(List.of("Garmisch-Classic"), app.listTitles());
		app.back();
		// A single back reaches the winter submenu, so the country's report took the place of the
		// snow report rather than stacking on it.
		assertTrue(app.describe(), app.current() instanceof SubmenuNavigationActivity);
	}
}
