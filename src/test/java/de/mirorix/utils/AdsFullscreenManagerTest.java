/*
 * Tests the start counter that the full-screen ad logic keeps per screen under
 * "AdsFullscreenManagerLaunchCounter" in that screen's own preferences, and the ad request it
 * makes on the tenth start. InterstitialAd.requests() shows how many requests were made. Each
 * screen counts on its own, and the counter goes back to zero once the ad is asked for.
 */
package de.mirorix.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.activities.SubMenuListActivity;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

/** The full-screen ad every tenth start of a screen, as the screen's start counter says. */
@RunWith(AppTestRunner.class)
public class AdsFullscreenManagerTest {

	private static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		app.closeStartDialogs();
		return app;
	}

	/** The start counter of a screen, kept in its own preferences (Activity.getPreferences). */
	private static SharedPreferences counterOf(Class<?> screen) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(screen.getName(), Context.MODE_PRIVATE);
	}

	@Test
	public void interstitialIsAskedForOnTheTenthStart() {
		AppDriver app = mainMenu();
		// Nine starts bring the counter up to 9 without any request.
		for (int start = 1; start <= 9; start++) {
			app.tap("Aktuelles");
			app.back();
		}
		assertEquals(0, InterstitialAd.requests().size());
		app.tap("Aktuelles");
		assertEquals(1, InterstitialAd.requests().size());
		// the ad service has no ad: the screen goes on as it is
		app.waitMillis(1000);
		assertEquals(SubMenuListActivity.class, app.current().getClass());
	}

	@Test
	public void eachScreenCountsItsOwnStartsAndStartsAgainAfterTheAd() {
		AppDriver app = mainMenu();
		// A seeded 8 makes the next start the ninth and the one after it the tenth; commit writes
		// at once, so the screen reads the new value.
		counterOf(SubMenuListActivity.class).edit().putInt("AdsFullscreenManagerLaunchCounter", 8).commit();
		app.tap("Aktuelles");
		app.back();
		assertEquals(9, counterOf(SubMenuListActivity.class).getInt("AdsFullscreenManagerLaunchCounter", -1));
		assertEquals(0, InterstitialAd.requests().size());
		app.tap("Aktuelles");
		app.back();
		assertEquals(1, InterstitialAd.requests().size());
		// The tenth start asked for the ad and set the counter back to 0.
		assertEquals(0, counterOf(SubMenuListActivity.class).getInt("AdsFullscreenManagerLaunchCounter", -1));
		app.tap("Aktuelles");
		app.back();
		assertEquals(1, counterOf(SubMenuListActivity.class).getInt("AdsFullscreenManagerLaunchCounter", -1));
		// the map counts apart
		app.tap("Karte");
		// The map starts its own counter at 1 and makes no further request.
		assertEquals(1, app.current().getPreferences(Context.MODE_PRIVATE).getInt("AdsFullscreenManagerLaunchCounter", -1));
		assertEquals(1, InterstitialAd.requests().size());
	}
}
