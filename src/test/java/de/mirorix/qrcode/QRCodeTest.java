/*
 * Drives the whole app through AppDriver to reach the QR code reader from the tools menu. The
 * route goes through the start dialogs, then the help page, then a tap that opens the scanner.
 * Decoded texts are then fed in with showQrCode. Each test checks which activity follows and how
 * many toasts have been shown.
 */
package de.mirorix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;
import de.mirorix.tools.CompassActivity;


/** The QR code reader from the tools menu, and what it does with a code's text. */
@RunWith(AppTestRunner.class)
public class QRCodeTest {

	/** Opens the reader from the main menu: its help page, then, on a tap on the page, the scanner. */
	private static AppDriver scanner() {
		AppDriver app = new AppDriver().start();
		app.closeStartDialogs();
		app.tap("Werkzeuge");
		app.tap("QR-Code-Leser");
		// The help page must come first; the scanner opens only after a tap on it.
		assertTrue(app.current() instanceof QRCodeHelpActivity);
		assertTrue(app.texts().contains("QR-Code-Hilfe"));
		WebView page = (WebView) app.current().findViewById(R.id.qrcodeHelpWebView);
		// The help HTML is loaded with loadDataWithBaseURL, and the shadow keeps the last data
		// passed that way.
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<b>5–15 cm Abstand</b> zum QR-Code"));
		assertTrue(html.contains("<b>Warten,</b> bis der Code gescannt wird"));

		app.tap("Tippen Sie auf die Seite, um den Scanner zu starten.");
		assertTrue(app.current() instanceof QRCodeActivity);
		// The scanner's surfaces are created here, before any test calls showQrCode.
		app.createSurfaces();
		return app;
	}

	@Test
	public void aCodeOfAMenuUriOpensThatScreen() throws Exception {
		AppDriver app = scanner();
		app.showQrCode("menu://compass");
		assertTrue(app.current() instanceof CompassActivity);
		// the scanner closed itself: back leads to the help page
		app.back();
		assertTrue(app.current() instanceof QRCodeHelpActivity);
	}

	@Test
	public void codesTheNavigationCannotOpenAreReportedAndScanningGoesOn() throws Exception {
		AppDriver app = scanner();
		app.showQrCode(null);
		assertTrue(app.current() instanceof QRCodeActivity);
		// A null text is ignored: no toast is shown and the scanner stays open.
		assertEquals(0, ShadowToast.shownToastCount());

		// text that is no URI of the app
		app.showQrCode("Gipfelkreuz");
		assertTrue(app.current() instanceof QRCodeActivity);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Es wurde keine passende Anwendung gefunden.", ShadowToast.getTextOfLatestToast());
		// while the message shows, the scanner looks at no frame
		app.showQrCode("menu://compass");
		assertTrue(app.current() instanceof QRCodeActivity);

		// a menu URI whose number is none: its intent can't be built
		app.waitMillis(3500);
		// "viele" is not a number, so no intent can be built from this menu URI.
		app.showQrCode("menu://altitudeCollector/viele");
		assertTrue(app.current() instanceof QRCodeActivity);
		// The second toast proves the scanner was reading frames again.
		assertEquals(2, ShadowToast.shownToastCount());

		// after the message the scanner looks again
		app.waitMillis(3500);
		app.showQrCode("menu://compass");
		assertTrue(app.current() instanceof CompassActivity);
	}
}
