/*
 * Runs the community screens end to end through AppDriver after hostServices: logging in, writing
 * a current condition, commenting with a rating and a photo, logging in from kept data, and
 * resetting a password through a mailed link. The helpers chain: mainMenu starts the app with a
 * GPS fix, logIn and openTour navigate by the German labels on screen, and message, awaitScreen
 * and awaitPage wait up to 20 s on background requests. A renamed label breaks the steps that tap
 * it.
 */
package de.mirorix.community;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.bundles.LoginData;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The community from the main menu: log in, write a current condition for a tour, find it listed. */
@RunWith(AppTestRunner.class)
public class CommunityTest {

	/** The main menu, with the start dialogs closed and a GPS fix on the Zirbenweg. */
	static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		// Services are started before the app leaves its start dialogs; the GPS fix is fed last.
		app.hostServices();
		app.closeStartDialogs();
		app.gps(47.2151, 11.4921, 2035);
		return app;
	}

	/** Logs in with the stand-in's account through the community's login screen. */
	static void logIn(AppDriver app) {
		// "Anmeldung …" is tapped twice: first it opens the login screen from the community menu,
		// then it submits the form. The e-mail field is found by its hint text.
		app.tap("Community");
		app.tap("Anmeldung …");
		app.type("Bitte gib eine E-Mail-Adresse an.", "anna.berger@example.org");
		app.type("Passwort", "zirbenweg");
		app.tap("Anmeldung …");
	}

	/** Opens the Zirbenweg's page from the list of tours. */
	static void openTour(AppDriver app) {
		app.tap("Touren");
		app.tap("Tourenliste");
		app.waitFor("Zirbenweg am Patscherkofel");
		app.tap("Zirbenweg am Patscherkofel");
	}

	/** Waits, as a user does, for the message (the answer of a request may take a while), then closes it. */
	static void message(AppDriver app, String message) {
		List<String> texts = app.waitFor(message);
		// Passes only if the text is shown inside an open dialog; back then closes that dialog.
		assertTrue(texts.toString(), texts.contains(message) && app.dialog() != null);
		app.back();
	}

	/** Waits for the screen to come up (after a request that closes the one before). */
	static void awaitScreen(AppDriver app, Class<?> screen) {
		// Waits up to 20 s, then asserts with describe() so a failure shows what is on screen.
		app.await(() -> screen.isInstance(app.current()), 20000);
		assertTrue(app.describe(), screen.isInstance(app.current()));
	}

	/** Waits for the page on the screen to show the text; returns the page's lines. */
	static List<String> awaitPage(AppDriver app, String text) {
		// Returns whatever the page shows even after a timeout, so the caller's assert reports the
		// failure.
		app.await(() -> app.webPageText().toString().contains(text), 20000);
		return app.webPageText();
	}

	@Test
	public void loggedInUserWritesAConditionForATourAndFindsItListed() {
		AppDriver app = mainMenu();
		logIn(app);
		// A successful login opens the account screen.
		List<String> texts = app.waitFor("Mein Konto");
		assertTrue(texts.toString(), texts.contains("Mein Profil"));
		app.back();

		openTour(app);
		app.tapMenu("Aktuelle Bedingung anlegen");
		app.tap("Aktuelle Position");
		app.tapMenu("OK");
		// OK without a title keeps the screen open and asks for one; nothing is sent.
		message(app, "Bitte gib einen Titel für die aktuelle Bedingung an.");
		app.type("Aktuelle Bedingung", "Tulfeinalm: Weg vereist");
		app.type("Gefahrenpotential", "Glatteis am Morgen");
		app.tapMenu("OK");
		// Sending the condition closes its screen and returns to the tour's details.
		awaitScreen(app, DetailsTabActivity.class);

		// the tour's page, opened again, lists it
		app.back();
		// The tour is opened again so its page is loaded anew with the new condition.
		app.tap("Zirbenweg am Patscherkofel");
		List<String> page = awaitPage(app, "Tulfeinalm: Weg vereist");
		assertTrue(page.toString(), page.contains("Tulfeinalm: Weg vereist"));
		// Three steps back lead to the main menu.
		app.back();
		app.back();
		app.back();
		// and so do the current conditions
		app.tap("Entdecken");
		app.tap("Aktuelle Bedingungen");
		app.tap("Wegzustand");
		app.tap("Alle Regionen");
		texts = app.waitFor("Tulfeinalm: Weg vereist");
		assertTrue(texts.toString(), texts.contains("Tulfeinalm: Weg vereist"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void commentNeedsContentThenShowsOnTheTourWithRatingAndPhoto() throws Exception {
		AppDriver app = mainMenu();
		// External storage is mounted so the photo can be taken and stored.
		app.mountExternalStorage();
		logIn(app);
		app.waitFor("Mein Konto");
		app.back();
		openTour(app);
		app.tapLink("Bewerten, Kommentieren, Foto");
		assertTrue(app.describe(), app.current() instanceof CommentActivity);

		app.tapMenu("OK");
		// OK with no rating, text or photo only shows this message.
		message(app, "Bitte gib mindestens eine Bewertung, einen Kommentar oder ein Foto ein.");

		app.rate(4);
		app.type("Beschreibung ...", "Früh am Morgen ganz allein am Weg.");
		app.tap("Foto aufnehmen");
		app.takePhoto();
		// The photo caption field has an empty hint.
		app.type("", "Zirben im Morgenlicht");
		app.tap("OK");
		app.tapMenu("OK");
		awaitScreen(app, DetailsTabActivity.class);

		app.back();
		app.tap("Zirbenweg am Patscherkofel");
		List<String> page = awaitPage(app, "Früh am Morgen ganz allein am Weg.");
		// With this one, the tour shows three comments.
		assertTrue(page.toString(), page.toString().contains("Kommentare (3)"));
		assertTrue(page.toString(), page.toString().contains("Anna Berger"));
		assertTrue(page.toString(), page.toString().contains("Früh am Morgen ganz allein am Weg."));
		// its photo, the first of the third comment, opens the comment's gallery
		assertTrue(app.webPage(), app.webPage().contains("commentgallery://2/0"));
	}

	@Test
	public void keptLoginDataLogsInAtTheStart() {
		LoginData kept = new LoginData();
		kept.setUser("anna.berger@example.org");
		kept.setPassword("zirbenweg");
		// The login data is saved before the app starts, so the start can pick it up.
		new CommunityBundles(RuntimeEnvironment.getApplication()).saveLoginData(kept);

		AppDriver app = mainMenu();
		openTour(app);
		app.tapMenu("Aktuelle Bedingung anlegen");
		// no login asked for: the place of the condition comes first
		assertTrue(app.describe(), app.current() instanceof ConditionActivity);
		assertTrue(app.texts().toString(), app.texts().contains("Aktuelle Position"));
	}

	@Test
	public void forgottenPasswordIsSetAnewThroughTheMailedLink() throws Exception {
		AppDriver app = mainMenu();
		app.tap("Community");
		app.tap("Anmeldung …");
		app.type("Bitte gib eine E-Mail-Adresse an.", "anna.berger@example.org");
		app.tapMenu("Passwort vergessen?");
		app.tap("OK");
		// Requesting a reset needs only the e-mail already typed in; the message confirms the
		// request.
		message(app, "Passwort zurückgesetzt");

		// the link of the mail opens the app
		String link = lastMail("anna.berger@example.org").getString("link");
		assertTrue(link, link.startsWith("wanderapp://community/resetpassword?hash="));
		// Starting the app with the link as a VIEW intent opens the screen that sets a new
		// password.
		app.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		app.type("Neues Passwort", "latschenkiefer");
		app.type("Neues Passwort wiederholen", "latschenkiefer");
		app.tap("OK");
		message(app, "Das neue Passwort wurde erfolgreich gesetzt.");

		// the old password is gone, the new one logs in
		app.type("Passwort", "zirbenweg");
		app.tap("Anmeldung …");
		// The old password is refused.
		message(app, "Das Passwort ist falsch");
		app.type("Passwort", "latschenkiefer");
		app.tap("Anmeldung …");
		assertTrue(app.waitFor("Mein Konto").toString(), app.texts().contains("Mein Profil"));
	}

	/** The newest mail in the user's inbox (the stand-in keeps the community's mails). */
	private static JSONObject lastMail(String address) throws Exception {
		// Reads the address's mailbox as JSON with a "mail" array and takes its last entry as the
		// newest. An empty array makes getJSONObject throw.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8099/mailbox/" + address).openConnection();
		try (InputStream in = connection.getInputStream()) {
			JSONArray mails = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("mail");
			return mails.getJSONObject(mails.length() - 1);
		}
	}
}
