/*
 * Checks the first start: the splash screen, the main menu with its update and intro dialogs, a
 * submenu leading to the compass and back, and the info dialog listing legal pages and further
 * items. Resource strings are read through string(), so the checks follow the app's own texts.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import de.mirorix.start.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.tools.CompassActivity;

import java.util.List;

/** Splash, main menu, a submenu, an item's screen, and the info menu. */
@RunWith(AppTestRunner.class)
public class StartTest {

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Opens the main menu as a first start does and closes the start dialogs. */
	private static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		assertTrue(app.current() instanceof SplashScreenActivity);
		// Two seconds let the splash screen hand over to the main menu.
		app.waitMillis(2000);
		assertTrue(app.current() instanceof MainActivity);
		// first start: the stand-in serves a newer version, and the intro shows
		assertTrue(app.texts().toString(), app.texts().contains(string(R.string.Update_verfügbar)));
		// Back closes the update notice, after which the intro message is expected.
		app.back();
		assertTrue(app.texts().contains(string(R.string.app_start_message)));
		// Any further start dialogs are closed one by one until none is showing.
		while (app.dialog() != null) {
			app.back();
		}
		return app;
	}

	@Test
	public void splashOpensMainMenuWhoseItemsOpenTheirScreens() {
		AppDriver app = mainMenu();
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Touren"));
		assertTrue(texts.contains("Karte"));
		assertTrue(texts.contains("Werkzeuge"));

		app.tap("Werkzeuge");
		assertTrue(app.current() instanceof SubmenuNavigationActivity);
		assertTrue(app.texts().contains("Kompass"));

		app.tap("Kompass");
		assertTrue(app.current() instanceof CompassActivity);
		app.back();
		assertTrue(app.current() instanceof SubmenuNavigationActivity);
	}

	@Test
	public void infoButtonListsTheLegalPagesAndTheMoreItems() {
		AppDriver app = mainMenu();
		app.current().findViewById(R.id.mainactivity_btn_info).performClick();
		// settle lets the dialog opened by the click appear before it is read.
		app.settle();
		AlertDialog dialog = (AlertDialog) app.dialog();
		assertNotNull(dialog);
		List<String> items = app.texts();
		assertTrue(items.toString(), items.contains(string(R.string.legal_notice)));
		assertTrue(items.contains(string(R.string.data_privacy_statement)));
		assertTrue(items.contains(string(R.string.acknowledgements)));
		// menuMoreItems: title, encoded uri, icon
		assertTrue(items.contains("Feedback"));
		assertTrue(items.contains("App bewerten"));

		// Choosing the legal notice opens a web page whose header comes from the "headerText"
		// extra.
		app.tap(string(R.string.legal_notice));
		assertTrue(app.current() instanceof WebViewActivity);
		Intent intent = app.current().getIntent();
		assertEquals(string(R.string.legal_notice), intent.getStringExtra("headerText"));
	}
}
