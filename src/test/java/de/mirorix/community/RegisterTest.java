package de.mirorix.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.util.List;

/** The register form checks its fields before it sends them; a new account then logs in by itself. */
@RunWith(AppTestRunner.class)
public class RegisterTest {

	/** Taps OK and returns the message that shows, closing it. */
	private static String send(AppDriver app) {
		app.tap("OK");
		String message = app.dialog() instanceof AlertDialog ? app.texts().get(0) : null;
		if (message != null) {
			app.back();
		}
		return message;
	}

	private static void fill(AppDriver app, String email, String password, String repeated) {
		app.type("Bitte gib eine E-Mail-Adresse an.", email);
		app.type("Passwort", password);
		app.type("Passwort wiederholen", repeated);
	}

	@Test
	public void eachMissingOrWrongFieldHasItsMessageAndTheRestRegisters() {
		AppDriver app = CommunityTest.mainMenu();
		app.tap("Community");
		app.tap("Neu");

		assertEquals("Bitte gib einen Vor- und Nachnamen an.", send(app));
		app.type("Vorname", "Lena");
		assertEquals("Bitte gib einen Vor- und Nachnamen an.", send(app));
		app.type("Nachname", "Hofer");
		fill(app, "lena.hofer@beispiel", "almrausch", "almrausch");
		assertEquals("Bitte gib eine E-Mail-Adresse und ein Passwort für dein Community-Konto an.", send(app));
		fill(app, "lena.hofer@example.org", "alm", "alm");
		assertEquals("Das Passwort sollte mindestens 8 Zeichen lang sein.", send(app));
		fill(app, "lena.hofer@example.org", "almrausch", "almrauch");
		assertEquals("Die beiden Passwörter stimmen nicht überein.", send(app));

		// all fine: the terms, accepted with a tap, then the account
		fill(app, "lena.hofer@example.org", "almrausch", "almrausch");
		assertEquals(null, send(app));
		app.current().findViewById(R.id.general_terms_webview).performClick();
		app.settle();
		List<String> texts = app.waitFor("Erfolgreich registriert");
		assertTrue(texts.toString(), texts.contains("Erfolgreich registriert"));

		// the next visit logs the new member in with what was registered
		app.back();
		app.tap("Community");
		texts = app.waitFor("Mein Konto");
		assertTrue(texts.toString(), texts.contains("Mein Profil"));
	}

	/** Registers Anna Berger with the address, accepts the terms and waits for the answer. */
	private static List<String> register(String email, String answer) {
		AppDriver app = CommunityTest.mainMenu();
		app.tap("Community");
		app.tap("Neu");
		app.type("Vorname", "Anna");
		app.type("Nachname", "Berger");
		fill(app, email, "almrausch", "almrausch");
		send(app);
		app.current().findViewById(R.id.general_terms_webview).performClick();
		app.settle();
		return app.waitFor(answer);
	}

	@Test
	public void anAddressInUseIsTurnedDownByTheCommunity() {
		List<String> texts = register("anna.berger@example.org", "Diese E-Mail ist bereits in der Community registriert.");
		assertTrue(texts.toString(), texts.contains("Diese E-Mail ist bereits in der Community registriert."));
	}

	@Test
	public void anAddressTheCommunityRejectsIsShownAsSuchAndNotAsRegistered() {
		// the form lets a space through, the community doesn't
		List<String> texts = register("anna berger@example.org", "Die E-Mail-Adresse ist falsch");
		assertTrue(texts.toString(), texts.contains("Die E-Mail-Adresse ist falsch"));
		assertFalse(texts.contains("Erfolgreich registriert"));
	}
}
