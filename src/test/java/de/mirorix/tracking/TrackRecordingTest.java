/*
 * Runs end-to-end UI tests through AppDriver. The first records a track from the main menu with a
 * waypoint and a photo, then checks the files written into the tracks folder and the entry under
 * "Meine Tracks". The second drops a hand-written GPX file into that folder, then opens, mails and
 * deletes it from the list. mainMenu mounts external storage because saving writes into the tracks
 * folder. Taps go by the visible German labels, so changing a label breaks these tests.
 */
package de.mirorix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.GalleryPager;
import de.mirorix.activities.MainActivity;
import de.mirorix.application.MyApplication;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Record a track from the menu, then my tracks: list, open, send and delete a track. */
@RunWith(AppTestRunner.class)
public class TrackRecordingTest {

	private static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.mountExternalStorage();
		app.closeStartDialogs();
		// The start dialogs must be closed before menu entries can be tapped.
		assertTrue(app.current() instanceof MainActivity);
		return app;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void recordedTrackWithWaypointAndPhotoIsSavedAndListedInMyTracks() throws Exception {
		AppDriver app = mainMenu();
		// The first tap opens the recording screen; the second, after a fix, starts recording and
		// asks for a name.
		app.tap("Track aufzeichnen");
		assertTrue(app.current() instanceof TrackingTabActivity);
		// A fix before recording starts gives a position but does not become a track point.
		app.gps(47.2692, 11.4041, 600);
		app.tap("Track aufzeichnen");
		app.type("", "Abendrunde");
		app.tap("OK");
		// a walk: one fix a second (the recorder asks GPS for no more)
		app.waitRealMillis(1100);
		app.gps(47.2700, 11.4050, 620);
		app.waitRealMillis(1100);
		app.gps(47.2710, 11.4060, 650);
		app.waitRealMillis(1100);
		app.gps(47.2725, 11.4080, 700);
		app.tap("Wegpunkt setzen");
		app.type("", "Brunnen");
		app.tap("OK");
		app.tap("Foto aufnehmen");
		app.takePhoto();
		app.type("", "Gipfelkreuz");
		app.tap("OK");
		// the statistics opened while recording are current
		app.tap("Statistik");
		// 360 m is the way over the three fixes after starting, about 134 m plus 225 m; the
		// earlier fix at 47.2692 is not counted.
		assertTrue(app.webPageText().toString(), app.webPageText().contains("Strecke 360 m"));
		app.tap("Bilder");
		app.tap("Gipfelkreuz");
		assertTrue(app.current() instanceof GalleryPager);
		app.back();
		app.tap("Karte");
		app.tap("Pause");
		// Pausing and then ending saves the recording under the name typed at the start.
		app.tap("Beenden");

		File tracks = MyApplication.getTracksDirectory();
		String gpx = read(new File(tracks, "Abendrunde.gpx"));
		// Splitting on "<trkpt " yields one piece more than there are points, so three fixes are
		// expected here.
		assertEquals(gpx, 3, gpx.split("<trkpt ").length - 1);
		assertTrue(gpx, gpx.contains("<trkpt lat=\"47.2725\" lon=\"11.408\">\n<ele>700</ele>"));
		assertTrue(gpx, gpx.contains("<wpt lat=\"47.2725\" lon=\"11.408\"><name><![CDATA[Brunnen]]></name>"));
		// The photo is saved in the track's ".tour" folder as a PNG named by its title.
		assertTrue(new File(tracks, "Abendrunde.tour/Gipfelkreuz.png").isFile());

		app.back();
		app.tap("Meine Tracks");
		assertTrue(app.current() instanceof DetailListTabActivity);
		app.tap("Strecke");
		assertTrue(app.texts().toString(), app.texts().contains("Abendrunde"));
		// The row shows the same length as the statistics page did.
		assertTrue(app.texts().toString(), app.texts().toString().contains("360 m"));
	}

	@Test
	public void gpxFileInTheTracksFolderIsListedOpenedSentAndDeleted() throws Exception {
		AppDriver app = mainMenu();
		File tracks = MyApplication.getTracksDirectory();
		tracks.mkdirs();
		// Written by hand, with two points and no data folder beside it.
		File gpx = new File(tracks, "Seeweg.gpx");
		Files.write(gpx.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\">"
				+ "<trk><name>Seeweg</name><trkseg><trkpt lat=\"47.30\" lon=\"11.40\"><ele>900</ele></trkpt>"
				+ "<trkpt lat=\"47.31\" lon=\"11.41\"><ele>950</ele></trkpt></trkseg></trk></gpx>")
				.getBytes(StandardCharsets.UTF_8));

		app.tap("Meine Tracks");
		app.tap("Seeweg");
		assertTrue(app.current() instanceof TrackingTabActivity);
		app.tapMenu("via E-Mail");
		// The driver keeps intents sent outside the app; the last one is the mail just asked for.
		Intent mail = app.externalIntents.get(app.externalIntents.size() - 1);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The GPX file itself is attached, by its file Uri.
		assertTrue(attached.toString(), attached.contains(Uri.fromFile(gpx)));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Seeweg"));

		app.back();
		assertTrue(app.current() instanceof DetailListTabActivity);
		app.tap("Bearbeiten");
		// Edit mode puts a check box in front of the row; checking it and deleting removes the GPX
		// file as well as the row.
		checkBoxOfRow(app).performClick();
		app.tap("Löschen");
		assertTrue(app.texts().toString(), app.texts().contains("Ihre Tourenliste ist leer"));
		assertFalse(gpx.exists());
	}

	/** The check box the edit mode shows in front of the (only) list row. */
	private static CheckBox checkBoxOfRow(AppDriver app) {
		// Breadth-first walk from the screen root; the list grows while it is walked, so children
		// added are visited too.
		List<View> views = new ArrayList<>();
		views.add(app.screen());
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			// Hidden check boxes are skipped; the first shown one found is returned.
			if (v instanceof CheckBox && v.isShown()) {
				return (CheckBox) v;
			}
			if (v instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
					views.add(((ViewGroup) v).getChildAt(c));
				}
			}
		}
		throw new AssertionError("no check box on " + app.describe());
	}
}
