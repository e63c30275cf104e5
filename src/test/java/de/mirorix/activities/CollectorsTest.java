/*
 * Exercises the three entries of the participation menu: a feedback mail, a collector that counts
 * visited lakes from GPS fixes, and one that sums the altitude gained on a recorded track. Both
 * collectors end in the same form page, which sendForm fills in. The mail offered through a
 * chooser is then read back by mailOffered. A location singleton is reset before each test,
 * because the collectors count from the current position and a fix left over from an earlier test
 * would change the counts.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import de.mirorix.location.LocationManagement;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.WebViewExtractor;

import java.util.ArrayList;
import java.util.List;

/** Feedback mail, content collector and altitude collector from the "Mitmachen" menu. */
@RunWith(AppTestRunner.class)
public class CollectorsTest {

	/**
	 * Runs before every test. Without it, the collectors' starting counts could already reflect a
	 * position left by a previous test.
	 */
	@Before
	public void freshDevice() {
		// the app's singletons outlive a test in Robolectric's sandbox
		ReflectionHelpers.setStaticField(LocationManagement.class, "unique", null);
		LocationManagement.CURRENT_LOCATION = null;
	}

	/**
	 * Starts the app, closes its start dialogs and opens the participation menu, the common first
	 * steps of every test here.
	 */
	private static AppDriver joinInMenu() {
		AppDriver app = new AppDriver().start();
		app.closeStartDialogs();
		app.tap("Mitmachen");
		return app;
	}

	/**
	 * Breadth-first search: the list grows while it is walked, so children appended at its end are
	 * visited after their parent's level. The first WebView found wins, and a tree without one
	 * fails the test.
	 */
	private static WebView webView(View root) {
		List<View> views = new ArrayList<>();
		views.add(root);
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof WebView) {
				return (WebView) views.get(i);
			}
			if (views.get(i) instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
					views.add(((ViewGroup) views.get(i)).getChildAt(c));
				}
			}
		}
		throw new AssertionError("No web page shows");
	}

	/**
	 * Fills in the participation form and sends it ("Weiter" links to continue://form). The host's
	 * web view runs no script, so the test answers the app's queries of the fields as the page's
	 * script does, through the page's JavaScript interface.
	 */
	private static void sendForm(AppDriver app, String firstname, String lastname) {
		WebView page = webView(app.screen());
		ShadowWebView shadow = shadowOf(page);
		// Simulating the continue link makes the app ask the page for its fields by loading a
		// javascript: URL, which the next assertion checks.
		shadow.getWebViewClient().shouldOverrideUrlLoading(page, "continue://form");
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.EXTRACT.read("));
		// The object registered under "EXTRACT" is the app's own interface. Calling read on it
		// delivers each field with a type, a name and a value, as the page's script would.
		WebViewExtractor fields = (WebViewExtractor) shadow.getJavascriptInterface("EXTRACT");
		fields.read("STRING", "firstname", firstname);
		fields.read("STRING", "lastname", lastname);
		fields.read("STRING", "email", "anna@example.org");
		fields.read("STRING", "country", "Österreich");
		fields.read("BOOL", "newsletter", "false");
		fields.read("BOOL", "teilnahmebedingungen", "true");
		// The form's result is passed on only after every field is answered. The lake test then
		// finds the collector screen current again.
		app.handResultBack();
	}

	/** The mail offered to the mail apps last. */
	private static Intent mailOffered(AppDriver app) {
		// The participation mail is expected as the newest external intent, wrapped in a chooser.
		// The wrapped intent is returned so its recipient and text can be read.
		Intent chooser = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void feedbackWritesAMailWithTheDeviceInformation() {
		AppDriver app = joinInMenu();
		app.tap("Feedback");

		// Unlike the collectors' mails, feedback goes out as a plain ACTION_SEND without a
		// chooser, so the newest intent is read directly.
		Intent mail = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@trail-portal.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback zur App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body opens with two line breaks and then the device information heading.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\nGeräteinformationen:\n"));
	}

	@Test
	public void lakesVisitedAreCollectedAndTheParticipationIsMailed() {
		AppDriver app = joinInMenu();
		app.tap("Seen sammeln");
		assertTrue(app.current() instanceof ContentCollectorActivity);
		assertTrue(app.texts().toString(), app.texts().contains("Bisher gesammelt: 0 von 2"));

		// at the Lanser See
		app.gps(47.2431, 11.4300, 840);
		// The count rises with this single fix, while the OK button stays hidden until both lakes
		// are collected.
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Bisher gesammelt: 1 von 2"));
		assertFalse(texts.contains("OK"));
		// then at the Natterer See (the GPS gives a fix a second at most)
		app.waitRealMillis(1100);
		app.gps(47.2369, 11.3394, 820);
		assertTrue(app.texts().toString(), app.texts().contains("Bisher gesammelt: 2 von 2"));

		app.tap("OK");
		assertTrue(app.current() instanceof WebViewActivity);
		sendForm(app, "Anna", "Berger");
		assertTrue(app.current() instanceof ContentCollectorActivity);
		Intent mail = mailOffered(app);
		assertEquals("inhalte@trail-portal.example", mail.getData().getSchemeSpecificPart());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Vorname: Anna\nNachname: Berger\n"));
		// Either order is accepted, since the test does not fix the order in which the collected
		// lakes are listed.
		assertTrue(text, text.contains("In einer Zeile: Lanser See, Natterer See") || text.contains("In einer Zeile: Natterer See, Lanser See"));
	}

	@Test
	public void ascentOfARecordedTrackIsCollectedAndTheParticipationIsMailed() {
		AppDriver app = joinInMenu();
		// This test also records a track, so services are hosted and external storage is mounted
		// before the collector opens.
		app.hostServices();
		app.mountExternalStorage();
		app.tap("Höhen sammeln");
		assertTrue(app.texts().toString(), app.texts().contains("Bisher gesammelt: 0 Höhenmeter"));
		assertTrue(app.texts().contains("Verbleibend: 1000 Höhenmeter"));

		app.tap("Track aufzeichnen");
		assertTrue(app.current() instanceof TrackingTabActivity);
		// The second "Track aufzeichnen" starts recording inside the tracking screen. A track name
		// is then typed and confirmed with OK.
		app.tap("Track aufzeichnen");
		app.type("", "Aufstieg");
		app.tap("OK");
		// a steep climb, one fix a second
		app.gps(47.2692, 11.4041, 600);
		app.waitRealMillis(1100);
		app.gps(47.2700, 11.4041, 1100);
		app.waitRealMillis(1100);
		app.gps(47.2710, 11.4041, 1700);
		assertTrue(app.texts().toString(), app.texts().contains("Bisher gesammelt: 1100 Höhenmeter"));
		app.back();
		app.tap("Beenden");

		assertTrue(app.current() instanceof AltitudeCollectorActivity);
		assertTrue(app.texts().toString(), app.texts().contains("Bisher gesammelt: 1100 Höhenmeter"));
		// With 1100 m collected against the 1000 m asked for at the start, no remaining count is
		// shown any more.
		assertFalse(app.texts().toString().contains("Verbleibend"));
		app.tap("OK");
		sendForm(app, "Anna", "Berger");
		Intent mail = mailOffered(app);
		assertEquals("hoehen@trail-portal.example", mail.getData().getSchemeSpecificPart());
		// The mail body reports the same 1100 m that the screen showed.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Gesammelte Höhenmeter: 1100 m"));
	}
}
