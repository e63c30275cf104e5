/*
 * Shares one tour from its details screen by mail, Facebook and Twitter, and downloads its PDF,
 * checking what reaches each service as well as the toasts, the file and the notification.
 * tourDetails starts the app with its services hosted and external storage mounted, then goes from
 * Touren through Tourenliste to the tour, where both tests begin. The mail share is read from the
 * intents that the driver records as leaving the app, the Facebook post from Facebook.posted, and
 * the tweet from the account's own timeline.
 */
package de.mirorix.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;

/** A tour shared by mail, Facebook and Twitter from the details menu, and its PDF downloaded. */
@RunWith(AppTestRunner.class)
public class SharingTest {

	private static final String TOUR = "Zirbenweg am Patscherkofel";
	/**
	 * The tour's public link, which the mail text, the Facebook post and the tweet must all carry.
	 */
	private static final String LINK = "http://www.trail-portal.example/de/r/1102/";

	private static AppDriver tourDetails() {
		AppDriver app = new AppDriver().start();
		// Hosting the services and mounting external storage come before any screen opens, so the
		// details screen and the PDF download find them in place.
		app.hostServices();
		app.mountExternalStorage();
		app.closeStartDialogs();
		app.tap("Touren");
		app.tap("Tourenliste");
		app.tap(TOUR);
		return app;
	}

	@Test
	public void tourIsSharedByMailFacebookAndTwitter() throws Exception {
		// Taken one second early, so that a tweet whose creation time is cut to whole seconds
		// still counts as posted during this run.
		long started = System.currentTimeMillis() - 1000;
		AppDriver app = tourDetails();
		app.tap("Mit Freunden teilen");
		// The share dialog offers exactly these four entries, in this order.
		assertEquals(List.of("via E-Mail", "via Facebook", "via Twitter", "Tour weiterempfehlen ..."), app.texts());
		app.tap("via E-Mail");
		// The last intent recorded as leaving the app is the one the mail entry sent.
		Intent mail = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Wanderführer: " + TOUR, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));

		app.tap("Mit Freunden teilen");
		app.tap("via Facebook");
		// The Facebook share finishes in the background, so await polls for up to 10000 ms until
		// its success toast has shown.
		assertTrue(app.await(() -> ShadowToast.showedToast("Inhalt auf Facebook geteilt"), 10000));
		Bundle wallPost = Facebook.posted("me/feed").get(0);
		assertEquals(TOUR, wallPost.getString("name"));
		assertEquals(LINK, wallPost.getString("link"));
		assertEquals("http://images.example/img/100/100//5111/t", wallPost.getString("picture"));
		// with the session lost, the next share logs in once more, and only its own connector hears of it
		SessionStore.clear(app.current());
		// Resetting the toasts makes the count below cover only this second share: one login toast
		// plus one share toast makes 2.
		ShadowToast.reset();
		app.tap("Mit Freunden teilen");
		app.tap("via Facebook");
		assertTrue(app.await(() -> ShadowToast.showedToast("Inhalt auf Facebook geteilt"), 10000));
		assertTrue(ShadowToast.showedToast("Erfolgreich eingeloggt"));
		assertEquals(2, ShadowToast.shownToastCount());

		// Twitter: the sign-in page of the service redirects to the app, which then posts
		app.tap("Mit Freunden teilen");
		app.tap("via Twitter");
		assertTrue(app.describe(), app.await(() -> app.dialog() instanceof TwitterDialog, 10000));
		// Lets the web view of the Twitter dialog load its pages; only then is the share toast
		// awaited.
		app.loadWebPages();
		assertTrue(app.await(() -> ShadowToast.showedToast("Inhalt auf Twitter geteilt"), 10000));

		// the post is on the account's timeline, with the tour's picture
		Context context = RuntimeEnvironment.getApplication();
		// A separate client signs in with the app's consumer key and secret and with the access
		// token that TwitterSession stored, so it reads the timeline apart from the app.
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(context.getString(R.string.twitter_consumer_key), context.getString(R.string.twitter_secret_key));
		twitter.setOAuthAccessToken(new TwitterSession(context).getAccessToken());
		Status posted = null;
		for (Status status : twitter.getUserTimeline()) {
			// Takes the first status that is no older than the start of the run and whose text
			// starts with the title, a space and the link; an older tweet with the same text fails
			// the time check.
			if (posted == null && status.getCreatedAt().getTime() >= started && status.getText().startsWith(TOUR + " " + LINK)) {
				posted = status;
			}
		}
		assertTrue(posted != null);
		// Exactly one media entity, which is the tour's picture.
		assertEquals(1, posted.getMediaEntities().length);
	}

	@Test
	public void pdfOfTheTourArrivesAsAFile() throws Exception {
		AppDriver app = tourDetails();
		app.tapMenu("PDF herunterladen");
		assertTrue(app.current() instanceof DownloadPdfActivity);
		// Choosing the tour and accepting the terms starts the download and shows the toast at
		// once.
		app.tap("Die Tour");
		app.tap("Ich akzeptiere die Teilnahmebedingungen");
		assertEquals("Datei wird heruntergeladen …", ShadowToast.getTextOfLatestToast());

		// the PDF service answers first, then the download is queued
		List<File> files = app.completeDownloads();
		// Polls up to 150 times with 200 ms of real time between tries, about 30 s in all, until a
		// finished download comes back.
		for (int i = 0; i < 150 && files.isEmpty(); i++) {
			app.waitRealMillis(200);
			files = app.completeDownloads();
		}
		assertEquals(1, files.size());
		assertEquals("Zirbenweg-am-Patscherkofel-tour-de.pdf", files.get(0).getName());
		byte[] pdf = Files.readAllBytes(files.get(0).toPath());
		// The first eight bytes, read as ISO-8859-1, must begin with the PDF header; PDFBox then
		// parses the file and must find the title in its text.
		assertTrue(new String(pdf, 0, 8, "ISO-8859-1").startsWith("%PDF-"));
		try (PDDocument document = Loader.loadPDF(files.get(0))) {
			assertTrue(new PDFTextStripper().getText(document).contains(TOUR));
		}

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification, whose tap intent opens the file with the type application/pdf.
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Tour-PDF heruntergeladen", shadowOf(shown.get(0)).getContentTitle());
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals("application/pdf", open.getType());
	}
}
