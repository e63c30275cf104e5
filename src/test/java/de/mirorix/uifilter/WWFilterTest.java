/*
 * Runs UI tests of the what/where filter, reached through "Planen" and "Was & Wo". The what is
 * tapped in CategoryChooserActivity, the where in RegionChooserActivity, and after each choice the
 * app returns to WWFilterActivity. "Touren finden" opens the result list, whose Intent extras hold
 * the request: ACTIVITY_MODE, categoryIds, regions, startTabKey, searchString, or the user's
 * position. The helpers find buttons by walking the whole view tree.
 */
package de.mirorix.uifilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The what/where filter: what from the category chooser, where from the region chooser, and its request. */
@RunWith(AppTestRunner.class)
public class WWFilterTest {

	private static AppDriver filter() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.closeStartDialogs();
		app.tap("Planen");
		app.tap("Was & Wo");
		assertTrue(app.describe(), app.current() instanceof WWFilterActivity);
		return app;
	}

	@Test
	public void whatAndWhereFindTheirTours() {
		AppDriver app = filter();
		// nothing to find before an activity is chosen
		assertFalse(button(app, "Touren finden").isEnabled());
		app.tap("Aktivität wählen");
		assertTrue(app.describe(), app.current() instanceof CategoryChooserActivity);
		app.tapChoice("Bergtour");
		app.tap("Region wählen");
		assertTrue(app.describe(), app.current() instanceof RegionChooserActivity);
		app.tapChoice("Karwendel");
		// Choosing a region leads straight back to the filter screen.
		assertTrue(app.describe(), app.current() instanceof WWFilterActivity);
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Bergtour", "Karwendel")));

		app.tap("Touren finden");
		app.waitFor("Hafelekarspitze über den Goetheweg");
		// Sorted so that only the titles found count, not the list's order.
		assertEquals(app.describe(), List.of("Hafelekarspitze über den Goetheweg"), app.listTitles().stream().sorted().toList());

		// the choice is kept for the next visit
		app.back();
		// Back from the list and then from the filter; reopening must show the stored choices.
		app.back();
		app.tap("Was & Wo");
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Bergtour", "Karwendel")));
	}

	@Test
	public void theRequestCarriesTheRegionOrItsStandIns() {
		AppDriver app = filter();
		app.tap("Aktivität wählen");
		app.tapChoice("Wandern");

		// all regions: no region filter, nearest first
		app.tap("Region wählen");
		app.tapChoice("Alle Regionen");
		app.tap("Touren finden");
		Intent request = app.current().getIntent();
		assertEquals(10, request.getIntExtra("ACTIVITY_MODE", 0));
		assertEquals("801", request.getStringExtra("categoryIds"));
		// With all regions the regions extra is absent and the list starts on the DISTANCE tab; a
		// single region starts on RANKING instead.
		assertNull(request.getStringArrayExtra("regions"));
		assertEquals("DISTANCE", request.getStringExtra("startTabKey"));
		app.waitFor("Zirbenweg am Patscherkofel");
		assertEquals(app.describe(), List.of("Von der Hungerburg zur Arzler Alm", "Zirbenweg am Patscherkofel"), app.listTitles().stream().sorted().toList());
		app.back();

		// a region: just that one
		app.tap("Alle Regionen");
		app.tapChoice("Innsbruck und Umgebung");
		app.tap("Touren finden");
		request = app.current().getIntent();
		assertArrayEquals(new String[] { "1022201" }, request.getStringArrayExtra("regions"));
		assertEquals("RANKING", request.getStringExtra("startTabKey"));
		app.back();

		// the own position: the list waits for it, then takes the regions around it
		app.tap("Aktuelle Position");
		app.tap("Touren finden");
		// There is no fix yet, so the filter screen stays; the fix below then opens the list with
		// the position under KEY_USE_USER_LOCATION_AS_REGION.
		assertTrue(app.describe(), app.current() instanceof WWFilterActivity);
		app.gps(47.45, 11.50, 1200);
		assertTrue(app.describe(), app.current() instanceof DetailListTabActivity);
		Location position = app.current().getIntent().getParcelableExtra(WWFilterFragmentBase.KEY_USE_USER_LOCATION_AS_REGION);
		assertEquals(47.45, position.getLatitude(), 1e-9);
		app.waitFor("Von der Hungerburg zur Arzler Alm");
		assertEquals(List.of("Von der Hungerburg zur Arzler Alm"), app.listTitles().stream().sorted().toList());
		app.back();

		// without an activity the text searches all tours of the region
		app.tapMenu("Löschen");
		app.tap("Region wählen");
		app.tapChoice("Karwendel");
		// The field's label names the chosen region.
		app.type("Suche in Karwendel", "Goetheweg");
		app.submit("Goetheweg");
		request = app.current().getIntent();
		assertEquals(14, request.getIntExtra("ACTIVITY_MODE", 0));
		assertEquals("Goetheweg", request.getStringExtra("searchString"));
	}

	private static Button button(AppDriver app, String text) {
		// Searches the whole decor view and takes the first Button whose text matches exactly,
		// shown or not.
		for (View v : all(app.current().getWindow().getDecorView())) {
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
				return (Button) v;
			}
		}
		throw new AssertionError("No button " + text + " on " + app.describe());
	}

	private static List<View> all(View root) {
		List<View> views = new ArrayList<>();
		views.add(root);
		// Breadth-first, root included; the list grows while it is walked, so every descendant is
		// reached.
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
					views.add(((ViewGroup) views.get(i)).getChildAt(c));
				}
			}
		}
		return views;
	}
}
