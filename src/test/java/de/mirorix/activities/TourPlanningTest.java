/*
 * Drives the tour planner through its screens with AppDriver. planner() opens it from the main
 * menu, and addWayPoint fills one lettered slot through the search sub-screen. The tests then read
 * the list back with rows(), find a row by its letter with row(), and drag between the centres of
 * two views with drag(). Each step relies on the screen left by the one before, so the taps have
 * to stay in this order.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Tour planner: way points from the search, dragged in order and onto the trash can, way options, the route on the map. */
@RunWith(AppTestRunner.class)
public class TourPlanningTest {

	/**
	 * The full address texts the search is expected to give back; they are compared with the
	 * description line of each row.
	 */
	private static final String STATION = "Innsbruck Hauptbahnhof, Südtiroler Platz 7, Innsbruck, Tirol, Österreich";
	private static final String HUNGERBURG = "Hungerburg, Innsbruck, Tirol, Österreich";
	private static final String ZOO = "Alpenzoo, Weiherburggasse 37, Innsbruck, Tirol, Österreich";

	/**
	 * Every test starts from a fresh app. The final assert fails at once if the menu taps did not
	 * land in the planner.
	 */
	private static AppDriver planner() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.closeStartDialogs();
		app.tap("Planen");
		app.tap("Tourenplaner");
		assertTrue(app.current() instanceof TourPlanningActivity);
		return app;
	}

	/**
	 * Tapping a letter opens the sub-screen for that slot. Entering the search text picks its
	 * result and should lead back to the planner, which the last assert checks.
	 */
	private static void addWayPoint(AppDriver app, String letter, String search) {
		app.tap(letter);
		assertTrue(app.current() instanceof TourPlanningSubActivity);
		app.type("Suche", search);
		app.enter(search);
		// the search's result is handed over when its task has finished
		app.waitMillis(500);
		// The current screen's description becomes the failure message, so a stuck search shows
		// where it stopped.
		assertTrue(app.describe(), app.current() instanceof TourPlanningActivity);
	}

	@Test
	public void wayPointsAreOrderedByDragAndDropAndRoutedWithTheWayOptions() {
		AppDriver app = planner();
		addWayPoint(app, "A", "Hauptbahnhof");
		addWayPoint(app, "B", "Hungerburg");
		addWayPoint(app, "C", "Alpenzoo");
		// Each filled row gives its letter and then its address. The trailing empty slot D gives
		// only its letter, because its description view is hidden.
		assertEquals(List.of("A", STATION, "B", HUNGERBURG, "C", ZOO, "D"), rows(app));

		// C dragged by its handle onto A goes first
		drag(app, row(app, "C").findViewById(R.id.dndItem_dragIndicator), row(app, "A"));
		// Only the addresses move; the letters stay with the positions. So the zoo's address now
		// sits under A, and the station's and Hungerburg's addresses each shift down one slot.
		assertEquals(List.of("A", ZOO, "B", STATION, "C", HUNGERBURG, "D"), rows(app));
		// A dropped on the trash can is gone
		drag(app, row(app, "A").findViewById(R.id.dndItem_dragIndicator), app.current().findViewById(R.id.fragment_default_tourplanning_trashcan));
		// After the delete, the two remaining addresses are under A and B, and the trailing empty
		// slot is now C, listed with its letter only.
		assertEquals(List.of("A", STATION, "B", HUNGERBURG, "C"), rows(app));

		app.tap("Karte");
		assertTrue(app.current() instanceof GMapActivity);
		app.back(); // the hint on long presses
		// waitFor returns the texts it saw. Passing them as the message shows the distance
		// actually displayed when the route differs.
		List<String> texts = app.waitFor("Strecke: 3.1 km");
		assertTrue(texts.toString(), texts.contains("Strecke: 3.1 km"));
		app.back();

		// the short ways take the road up
		app.tapMenu("Optionen");
		assertTrue(app.current() instanceof TourPlanningWayOptionsActivity);
		app.tap("Kurze Wege");
		app.back();
		// The map is opened and closed again so the route is computed anew with the chosen option
		// before the planner's texts are read.
		app.tap("Karte");
		app.back();
		texts = app.waitFor("Strecke: 3.0 km");
		assertTrue(texts.toString(), texts.contains("Strecke: 3.0 km"));
	}

	@Test
	public void publicTransportLegIsPlannedWithTheTimetable() {
		AppDriver app = planner();
		addWayPoint(app, "A", "Hauptbahnhof");
		addWayPoint(app, "B", "Stadtplatz");
		app.tap("Öffentliche Verkehrsmittel");
		app.tap("Details");
		// the route is computed first, then the page is filled
		for (int i = 0; i < 150 && !(app.current() instanceof DetailsTabActivity); i++) {
			// Polls at most 150 times at 200 ms each, so it waits up to 30 seconds for the details
			// screen.
			app.waitRealMillis(200);
		}
		assertTrue(app.describe(), app.current() instanceof DetailsTabActivity);
		// The page's text pieces are joined into one string so that contains can match phrases
		// anywhere in it.
		String page = String.join(" ", app.webPageText());
		// A second poll, again up to 30 seconds, until the page shows a departure.
		for (int i = 0; i < 150 && !page.contains("Abfahrt"); i++) {
			app.waitRealMillis(200);
			page = String.join(" ", app.webPageText());
		}
		// a train or bus to Hall (they run day and night), with its departure and arrival
		assertTrue(page, page.contains(" bis \"Hall in Tirol\""));
		assertTrue(page, page.contains("Abfahrt"));
		assertTrue(page, page.contains("Ankunft"));
	}

	/** The letters and addresses of the way point rows, top down. */
	private static List<String> rows(AppDriver app) {
		ListView list = (ListView) app.current().findViewById(R.id.fragment_default_tourplanning_listview);
		List<String> rows = new ArrayList<>();
		// getChildCount and getChildAt cover only the rows the ListView has laid out, so rows
		// scrolled out of view would not be read.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row counts only when its text layout is visible. Its address is added after its
			// letter only if the description view is shown.
			if (row.findViewById(R.id.dndItem_textLayout).getVisibility() == View.VISIBLE) {
				rows.add(((TextView) row.findViewById(R.id.dndItem_textViewLetter)).getText().toString());
				TextView desc = (TextView) row.findViewById(R.id.dndItem_textViewDesc);
				if (desc.getVisibility() == View.VISIBLE) {
					rows.add(desc.getText().toString());
				}
			}
		}
		return rows;
	}

	/**
	 * Returns the first laid-out row whose letter matches. If none matches it throws, naming the
	 * missing letter.
	 */
	private static View row(AppDriver app, String letter) {
		ListView list = (ListView) app.current().findViewById(R.id.fragment_default_tourplanning_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView letterView = (TextView) list.getChildAt(i).findViewById(R.id.dndItem_textViewLetter);
			if (letterView.getText().toString().equals(letter)) {
				return list.getChildAt(i);
			}
		}
		throw new IllegalArgumentException("No row " + letter);
	}

	/** Drags from the middle of one view to the middle of another. */
	private static void drag(AppDriver app, View from, View to) {
		// getLocationInWindow fills x and then y. Adding half the width and height gives the
		// centre: a 40 × 40 handle at (400, 300) is dragged from (420, 320).
		int[] a = new int[2];
		int[] b = new int[2];
		from.getLocationInWindow(a);
		to.getLocationInWindow(b);
		app.drag(a[0] + from.getWidth() / 2, a[1] + from.getHeight() / 2, b[0] + to.getWidth() / 2, b[1] + to.getHeight() / 2);
	}
}
