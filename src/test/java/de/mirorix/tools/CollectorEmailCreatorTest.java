/*
 * Builds participation mails with CollectorEmailCreator from a form result Intent. It checks the
 * recipient, the subject and the text filled from the mail templates, for both the content
 * collector and the altitude collector.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.objects.TourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** The rules the collectors rest on: the participation mails filled from their templates. */
@RunWith(AppTestRunner.class)
public class CollectorEmailCreatorTest {

	/** What the participation form returns. */
	private static Intent form(String firstname, String lastname, boolean newsletter) {
		// Only the names and the newsletter choice vary; the mail address, the country and the
		// accepted conditions are fixed.
		return new Intent().putExtra("firstname", firstname).putExtra("lastname", lastname)
				.putExtra("email", "anna@example.org").putExtra("country", "Österreich")
				.putExtra("newsletter", newsletter).putExtra("teilnahmebedingungen", true);
	}

	private static TourOrPoi poi(String id, String title) {
		TourOrPoi poi = new TourOrPoi();
		poi.setId(id);
		poi.setTitle(title);
		return poi;
	}

	@Test
	public void contentMailListsTheCollectedObjectsInListOrderWithTheUsersData() {
		List<TourOrPoi> listed = Arrays.asList(poi("1", "Achensee"), poi("2", "Lanser See"), poi("3", "Natterer See"));
		// The selected ids form a set of 3, 2 and 99, and 99 matches no listed object, so the mail
		// lists only Lanser See, then Natterer See, in list order. The last name holds $1 and a
		// backslash, which must come out literally in the text.
		Intent mail = CollectorEmailCreator.createContentCollectorMailIntent(form("Anna", "Berger $1 \\o/", true),
				new HashSet<>(Arrays.asList("3", "2", "99")), listed);

		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("inhalte@trail-portal.example", mail.getData().getSchemeSpecificPart());
		// no subject configured: the menu item's title
		assertEquals("Seen sammeln", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Vorname: Anna\nNachname: Berger $1 \\o/\nE-Mail: anna@example.org\nLand: Österreich\n"
				+ "Newsletter: Ja\nSprache: " + Locale.getDefault().getLanguage() + "\n"));
		assertTrue(text, text.contains("Gesammelte Touren und Orte:\nLanser See\nNatterer See\n\nIn einer Zeile: Lanser See, Natterer See\n"));
		assertTrue(text, text.contains("\nIch akzeptiere die Teilnahmebedingungen und möchte gerne den Newsletter erhalten.\n"));
		// The text may end with or without a newline after the signature.
		assertTrue(text, text.endsWith("Anna Berger $1 \\o/\n") || text.endsWith("Anna Berger $1 \\o/"));
		// No placeholder starting with {% may be left unfilled.
		assertTrue(text, !text.contains("{%"));
	}

	@Test
	public void altitudeMailCarriesTheCollectedHeight() {
		Intent mail = CollectorEmailCreator.createAltitudeCollectorMailIntent(form("Anna", "Berger", false), 1250);

		assertEquals("hoehen@trail-portal.example", mail.getData().getSchemeSpecificPart());
		assertEquals("Höhen sammeln", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// A newsletter value of false gives Nein here, and the acceptance sentence comes without
		// its newsletter clause.
		assertTrue(text, text.contains("Newsletter: Nein\n"));
		assertTrue(text, text.contains("Gesammelte Höhenmeter: 1250 m\n"));
		assertTrue(text, text.contains("\nIch akzeptiere die Teilnahmebedingungen.\n"));
		assertTrue(text, !text.contains("{%"));
	}
}
