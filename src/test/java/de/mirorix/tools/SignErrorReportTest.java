/*
 * Walks the sign-error report from the tools menu to the mail. With storage mounted and a GPS fix
 * set, it opens the intro page, types a description, takes a photo and confirms. It then inspects
 * the mail intent the app hands to a chooser outside the app, and returns a result that closes the
 * report.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.io.File;
import java.util.ArrayList;

/** The sign-error report from the tools menu: intro page, report with photo and position, mail. */
@RunWith(AppTestRunner.class)
public class SignErrorReportTest {

	@Before
	public void freshDevice() {
		// the app's singletons outlive a test in Robolectric's sandbox
		ReflectionHelpers.setStaticField(LocationManagement.class, "unique", null);
		LocationManagement.CURRENT_LOCATION = null;
	}

	@Test
	public void reportWithPhotoAndPositionIsMailedToTheSignService() throws Exception {
		AppDriver app = new AppDriver().start();
		// Storage is mounted first; the photo checked below must exist as a file.
		app.mountExternalStorage();
		app.closeStartDialogs();
		// The fix is set before the report opens, and its latitude and longitude reappear in the
		// mail as 47.2692,11.4041.
		app.gps(47.2692, 11.4041, 574);
		app.tap("Werkzeuge");
		app.tap("Wegweiser-Fehler melden");
		assertTrue(app.current() instanceof ShortcomingsDetectiveActivity);
		WebView intro = app.current().findViewById(R.id.shortcomings_webview);
		assertTrue(shadowOf(intro).getLastLoadDataWithBaseURL().data.contains("<h1>Wegschaden melden</h1>"));

		// a tap on the page starts the report
		app.tap("Fortsetzen");
		app.type("Beschreibung", "Schild am Abzweig umgestürzt");
		app.tap("Foto aufnehmen");
		app.takePhoto();
		assertEquals(1, ((GridView) app.current().findViewById(R.id.support_pictureview)).getCount());

		app.tap("OK");
		// The last intent started outside the app is the chooser; the mail itself is its
		// EXTRA_INTENT.
		Intent chooser = app.externalIntents.get(app.externalIntents.size() - 1);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "wegweiser@trail-portal.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Fehler an einem Wegweiser", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("An dieser Stelle ist ein Wegweiser fehlerhaft:\n\nSchild am Abzweig umgestürzt"));
		assertTrue(text, text.contains("Koordinaten\n\n47.2692,11.4041\n"));
		ArrayList<Uri> photos = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, photos.size());
		// The attached URI must point to a file that exists.
		assertTrue(new File(photos.get(0).getPath()).isFile());

		// back from the mail app, the report is done
		shadowOf(app.current()).receiveResult(chooser, Activity.RESULT_OK, null);
		app.settle();
		assertTrue(app.current() instanceof SubmenuNavigationActivity);
	}
}
