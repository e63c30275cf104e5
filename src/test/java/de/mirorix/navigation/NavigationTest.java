/*
 * Checks how NavigationItemsHelper turns app URIs into intents and how it builds the main menu
 * tree from a flat array of items. The array is read in groups of three strings: a title, a
 * URL-encoded URI, and an empty third field. The target helper reduces each intent to a single
 * comparable string.
 */
package de.mirorix.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import de.mirorix.start.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.WebViewActivity;

/** The rules the main menu rests on: URI matching in UriContainer and the parsing of the navigation items. */
@RunWith(AppTestRunner.class)
public class NavigationTest {

	/**
	 * Robolectric's application context, shared by every lookup in this class.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private String target(String uri) {
		Intent intent = NavigationItemsHelper.getIntentFromUri(context, uri, "Titel");
		// Returns null when no intent was built, the class name for an explicit intent, and the
		// action for an implicit one such as a market link.
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	@Test
	public void urisAreMatchedByScheme() {
		assertEquals(GMapActivity.class.getName(), target("menu://map"));
		// an activity uri matches exactly, not by prefix
		assertNull(target("menu://mapx"));
		// an object list is a category uri with ?sort
		assertEquals(DetailListTabActivity.class.getName(), target("menu://tours?sort=name"));
		// a direct object link carries its type and id
		Intent details = NavigationItemsHelper.getIntentFromUri(context, "menu://tour/1234/", "Titel");
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("tour", details.getStringExtra("objectType"));
		assertEquals("1234", details.getStringExtra("objectId"));
		// web pages get the decoded url
		Intent web = NavigationItemsHelper.getIntentFromUri(context, "file://impressum.html", "Impressum");
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("file://impressum.html", web.getStringExtra("url"));
		// A market URI gets no component, so target falls back to its action, ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, target("market://details?id=x"));

		assertTrue(NavigationItemsHelper.canHandleUri("submenu://3"));
		assertTrue(NavigationItemsHelper.canHandleUri("config://TestingServer/127.0.0.1:1/u/p"));
		// An unknown menu URI is rejected, which is also why the entry named Kaputt in the next
		// test is dropped.
		assertFalse(NavigationItemsHelper.canHandleUri("menu://unknown"));
	}

	@Test
	public void navigationItemsBuildATreeWithoutInvalidEmptyOrSingleMenus() {
		String[] items = {
				"Touren", "submenu%3A%2F%2F3", "",
				"Karte", "menu%3A%2F%2Fmap", "",
				"Kaputt", "menu%3A%2F%2Funknown", "",
				"Kompass", "menu%3A%2F%2Fcompass", "",
				"Leer", "submenu%3A%2F%2F1", "",
				"Nichts", "menu%3A%2F%2Fnothing", "",
				"Einzeln", "submenu%3A%2F%2F1", "",
				"Höhe", "menu%3A%2F%2Faltimeter", "",
				"Community", "menu%3A%2F%2Fcommunity", "" };
		NavigationItem menu = NavigationItemsHelper.getNavigationMenu(context, items);

		assertEquals(3, menu.size());
		NavigationItem tours = menu.getNavigationItem(0);
		assertTrue(tours.isMenu());
		// the invalid entry is gone, the menu keeps its valid children
		assertEquals(2, tours.size());
		assertEquals("menu://compass", tours.getNavigationItem(1).getUri());
		// a menu emptied by that is gone; a menu with a single entry became that entry
		assertNull(menu.getNavigationItemByTitle("Leer"));
		NavigationItem single = menu.getNavigationItemByTitle("Einzeln");
		assertFalse(single.isMenu());
		assertEquals("menu://altimeter", single.getUri());
		assertEquals("menu://community", menu.getNavigationItem(2).getUri());
		assertEquals("menu://community", NavigationItemsHelper.getNavigationUri(items, "menu://comm"));
	}
}
