/*
 * Drives the app through its submenus, dynamic menus, object lists, category and region choosers,
 * top tips and favourites, and checks the current activity and the visible texts. Each test starts
 * a fresh app through AppDriver; mainMenu brings it to the main menu, and deepLink builds VIEW
 * intents aimed straight at SubMenuListActivity. Lists fill after loading, so tests call waitFor
 * with an expected title before reading listTitles or texts.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.io.File;
import java.util.List;

/** Submenus and dynamic menus, object lists, favourites, against the content API stand-in. */
@RunWith(AppTestRunner.class)
public class ListsTest {

	/**
	 * Returns a started app with its start dialogs closed, which is where every menu-driven test
	 * here begins.
	 */
	private static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		app.closeStartDialogs();
		return app;
	}

	@Test
	public void dynamicMenuLoadsCachesAndOpensItsLists() {
		AppDriver app = mainMenu();
		// The "Aktuelles" entry opens a SubMenuListActivity whose entries come from the dynamic
		// menu.
		app.tap("Aktuelles");
		assertTrue(app.current() instanceof SubMenuListActivity);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Neue Touren"));
		assertTrue(texts.contains("Hütten am Weg"));
		// the banner goes through the ads stand-in
		ViewGroup banner = (ViewGroup) app.current().findViewById(R.id.submenulistAdViewLayout);
		// The banner layout's first child has to be the ads library's AdView.
		assertTrue(banner.getChildAt(0) instanceof AdView);
		// the menu is kept for the next start
		assertTrue(java.util.Arrays.toString(RuntimeEnvironment.getApplication().getFilesDir().list()), new File(RuntimeEnvironment.getApplication().getFilesDir(), "dynamicmenus-1-de").exists());

		// A dynamic-menu entry opens a DetailListTabActivity; the lake that must not appear shows
		// that the list holds only the objects of that entry.
		app.tap("Hütten am Weg");
		assertTrue(app.current() instanceof DetailListTabActivity);
		texts = app.waitFor("Arzler Alm");
		assertTrue(texts.toString(), texts.contains("Arzler Alm"));
		assertTrue(texts.contains("Pfeishütte"));
		assertFalse(texts.contains("Natterer See"));
	}

	@Test
	public void deepLinkThatNamesNoListClosesItsScreen() {
		// A categories link that names no known list leaves no current activity, because the
		// screen finishes itself.
		AppDriver app = new AppDriver().start(deepLink("wanderapp://categories/unbekannt"));
		assertNull(app.current());

		// a tip category by its name opens its own list instead, and this screen loads nothing
		ActivityController<SubMenuListActivity> toptips = Robolectric
				.buildActivity(SubMenuListActivity.class, deepLink("wanderapp://categories/toptips[name='Sommer']")).setup();
		// The screen is already finishing right after setup, because it passes the toptips link on
		// to another list.
		assertTrue(toptips.get().isFinishing());
		// Settling the app and then idling the main looper lets any posted loading run before the
		// check that this screen's adapter is still empty.
		app.settle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, toptips.get().getListAdapter().getCount());
	}

	/**
	 * Setting the class makes the intent explicit, so Robolectric builds SubMenuListActivity
	 * directly and does not resolve the wanderapp scheme.
	 */
	private static Intent deepLink(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), SubMenuListActivity.class);
	}

	@Test
	public void objectListSortsByTheChosenTab() {
		AppDriver app = mainMenu();
		app.tap("Touren");
		app.tap("Tourenliste");
		// Waiting for a known title keeps listTitles from being read before the list has loaded;
		// sorted by name, the list holds six tours.
		app.waitFor("Zirbenweg am Patscherkofel");
		List<String> byName = app.listTitles();
		assertEquals(6, byName.size());
		assertEquals("Hafelekarspitze über den Goetheweg", byName.get(0));

		// The length tab re-sorts the same six tours; the test checks only that the order now
		// differs from the order by name.
		app.tap("Strecke");
		List<String> byLength = app.listTitles();
		assertEquals(6, byLength.size());
		assertFalse(byName.equals(byLength));
	}

	@Test
	public void categoryTreeLeadsThroughARegionToItsObjects() {
		AppDriver app = mainMenu();
		app.tap("Entdecken");
		app.tap("Kategorien");
		assertTrue(app.describe(), app.current() instanceof CategoryChooserActivity);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("See"));
		// a category without objects is pruned from the tree
		assertFalse(texts.contains("Kirche"));

		// Choosing a category leads to a RegionChooserActivity, and "Alle Regionen" lists the
		// category's objects from every region.
		app.tap("See");
		assertTrue(app.current() instanceof RegionChooserActivity);
		app.tap("Alle Regionen");
		app.waitFor("Natterer See");
		// Exactly these two lakes remain, in this order.
		assertEquals(List.of("Lanser See", "Natterer See"), app.listTitles());
	}

	@Test
	public void topTipsListTheTippedObjects() {
		AppDriver app = mainMenu();
		app.tap("Touren");
		// The top-tips list must hold five titles, among them the hut.
		app.tap("Top-Tipps");
		app.waitFor("Arzler Alm");
		List<String> titles = app.listTitles();
		assertEquals(titles.toString(), 5, titles.size());
		assertTrue(titles.contains("Arzler Alm"));
	}

	@Test
	public void favouritesAreAddedListedAndRemoved() {
		AppDriver app = mainMenu();
		app.tap("Touren");
		app.tap("Tourenliste");
		// A long tap asks whether to add the tour to the favourites; "Ja" confirms, and two back
		// steps return to the main menu, where Merkzettel lists the tour.
		app.longTap("Zirbenweg am Patscherkofel");
		app.tap("Ja");
		app.back();
		app.back();
		app.tap("Merkzettel");
		assertTrue(app.waitFor("Zirbenweg am Patscherkofel").contains("Zirbenweg am Patscherkofel"));

		// On the favourites list the same long tap and "Ja" remove the entry, and it is gone from
		// the texts without a reload.
		app.longTap("Zirbenweg am Patscherkofel");
		app.tap("Ja");
		assertFalse(app.texts().contains("Zirbenweg am Patscherkofel"));
	}
}
