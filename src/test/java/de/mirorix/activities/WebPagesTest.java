/*
 * Covers screens that show web content or hand off to other apps, each test starting from
 * mainMenu(), which prepares storage and media playback before closing the start dialogs. Web
 * screens are checked through their page text. The rating link is checked through the last intent
 * caught in externalIntents, the audio guide through its player labels and a toast, and the video
 * guide through Robolectric's VideoView shadow.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.List;

/** Web pages, feeds, market links, and the audio and video guides. */
@RunWith(AppTestRunner.class)
public class WebPagesTest {

	private static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.mountExternalStorage();
		app.freeExternalStorage(100);
		app.playMediaFiles();
		app.closeStartDialogs();
		return app;
	}

	@Test
	public void feedItemListsTheLatestConditionsNewestFirst() {
		AppDriver app = mainMenu();
		app.tap("Neueste Bedingungen");
		assertTrue(app.describe(), app.current() instanceof WebViewActivity);
		List<String> page = app.webPageText();
		// indexOf gives −1 for a missing entry, so the check needs the Goetheweg item to be found
		// and the Zirbenweg item to come after it.
		int goetheweg = page.indexOf("Goetheweg: Altschnee an der Mandlscharte");
		int zirbenweg = page.indexOf("Zirbenweg schneefrei und gut begehbar");
		assertTrue(page.toString(), goetheweg >= 0 && zirbenweg > goetheweg);
		// The text right after the item's title is its date line: two-digit day and month, a
		// four-digit year and a fixed time of 08:00.
		assertTrue(page.get(goetheweg + 1), page.get(goetheweg + 1).matches("am \\d\\d\\.\\d\\d\\.\\d{4} um 08:00 Uhr"));

		// an item's link opens the portal's page in the same screen
		app.tapLink("Weitere Informationen...");
		assertTrue(app.webPageText().toString(), app.webPageText().contains("Goetheweg: Altschnee an der Mandlscharte"));
		assertTrue(app.webPage().contains("Begangen am"));
	}

	@Test
	public void menuLinksOpenWebAndAssetPagesAndTheMarket() {
		AppDriver app = mainMenu();
		app.tap("Aktuelles");
		app.tap("Sicher am Berg");
		assertTrue(app.describe(), app.current() instanceof WebViewActivity);
		assertTrue(app.webPageText().toString(), app.webPageText().contains("Alpiner Notruf: 140, Euronotruf: 112."));
		// Two steps back: out of the web page, then out of the "Aktuelles" menu.
		app.back();
		app.back();

		// The info button is clicked directly rather than tapped by its text. The driver settles
		// before the next tap so the entries can be found.
		app.current().findViewById(R.id.mainactivity_btn_info).performClick();
		app.settle();
		app.tap("Impressum");
		assertTrue(app.webPage(), app.webPage().contains("Impressum"));
		app.back();

		app.current().findViewById(R.id.mainactivity_btn_info).performClick();
		app.settle();
		app.tap("App bewerten");
		// The latest captured outside intent is the rating request. Its VIEW action with a market:
		// URI is what hands it to a store app.
		Intent market = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
	}

	@Test
	public void audioGuideIsDownloadedAndPlayed() {
		AppDriver app = museums();
		app.tap("Tiroler Landesmuseum Ferdinandeum");
		assertTrue(app.texts().toString(), app.texts().contains("Herunterladen"));
		app.tap("Herunterladen");
		// getTextOfLatestToast reads the most recent toast only, so this has to follow the
		// download tap directly.
		assertEquals("Download erfolgreich.", ShadowToast.getTextOfLatestToast());
		TextView total = (TextView) app.current().findViewById(R.id.audioPlayerTotalTextView);
		TextView played = (TextView) app.current().findViewById(R.id.audioPlayerProgressTextView);
		// as long as reading the museum's texts aloud takes
		assertEquals("00:13", total.getText().toString());

		app.tap("Abspielen");
		// the player's clock runs on; the seek bar follows it once a second
		app.waitMillis(3000);
		app.waitRealMillis(1500);
		// The second tap on the same button comes before the label is read; by then it must have
		// moved off 00:00.
		app.tap("Abspielen");
		assertNotEquals("00:00", played.getText().toString());
	}

	@Test
	public void videoGuideIsDownloadedAndOpensThePlayer() {
		AppDriver app = museums();
		app.tap("Schloss Ambras");
		app.tap("Herunterladen");
		app.tap("Abspielen");
		assertTrue(app.describe(), app.current() instanceof VideoViewActivity);
		VideoView video = (VideoView) app.current().findViewById(R.id.videoview);
		// The shadow records the remote path given to the player and its START state without
		// playing anything.
		assertEquals("http://www.trail-portal.example/media/schloss-ambras.avi", shadowOf(video).getVideoPath());
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	/**
	 * Waiting for "Schloss Ambras" makes sure the museum list has loaded before a test taps one of
	 * its entries.
	 */
	private static AppDriver museums() {
		AppDriver app = mainMenu();
		app.tap("Entdecken");
		app.tap("Kategorien");
		app.tap("Museum");
		app.tap("Alle Regionen");
		app.waitFor("Schloss Ambras");
		return app;
	}
}
