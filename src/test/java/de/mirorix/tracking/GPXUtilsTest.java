/*
 * Tests GPXUtils writing tracks as GPX into the app's tracks folder and reading them back, under
 * Robolectric with the external storage state set through ShadowEnvironment. Before each test,
 * storage is mounted and the tracks folder is created. The helpers build waypoints and tracks with
 * fixed fields. The first test round-trips one track with its waypoints. The second shows how
 * getGPXTracks lists every .gpx file and keeps the ".tour" data folder beside each file in step
 * with it.
 */
package de.mirorix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.start.AppTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Writing a track as GPX into the tracks folder and reading it back, and the folder's listing. */
@RunWith(AppTestRunner.class)
public class GPXUtilsTest {

	/**
	 * The Robolectric application serves as the context for export, import and the offline set.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();
	private File mTracks;

	@Before
	public void mountStorage() {
		// Mounted before every test because exportTour writes nothing and returns false while
		// storage is removed, as the first test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mTracks = MyApplication.getTracksDirectory();
		// Needed because both tests write files into the folder directly.
		mTracks.mkdirs();
	}

	private static GPXWaypoint waypoint(String title, double lat, double lon, Integer altitude) {
		GPXWaypoint waypoint = new GPXWaypoint();
		waypoint.setId(title);
		waypoint.setTitle(title);
		waypoint.setLatitude(lat);
		waypoint.setLongitude(lon);
		// A null altitude leaves the waypoint's altitude unset; after a round trip such a waypoint
		// reports Integer.MAX_VALUE.
		if (altitude != null) {
			waypoint.setAltitude(altitude);
		}
		return waypoint;
	}

	private static GPXTrack track(String title, String geometry) {
		GPXTrack track = new GPXTrack();
		track.setType(DetailedTourOrPoiType.gpxtrack.name());
		track.setId(title);
		track.setTitle(title);
		track.setGeometry(geometry);
		// A fixed length, not derived from the geometry.
		track.setLength(2000);
		return track;
	}

	@Test
	public void exportedTrackReadsBackWithItsPointsAndWaypoints() throws Exception {
		// as the recorder writes points: lon,lat,height (MAX_VALUE for none),time in ms
		GPXTrack track = track("Alm & <Grat>", "11.4,47.27,600,1765432100000 11.41,47.28,"
				+ Integer.MAX_VALUE + ",1765432160000 11.42,47.29");
		// The title's & and angle brackets check that XML escaping survives the round trip.
		ArrayList<GPXWaypoint> waypoints = new ArrayList<>();
		waypoints.add(waypoint("Brunnen", 47.2725, 11.408, 700));
		waypoints.add(waypoint("Quelle", 47.28, 11.41, null));
		track.setGpxWaypoints(waypoints);

		// With storage removed the export fails; mounted again, the same call succeeds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(GPXUtils.exportTour(mContext, track, mTracks));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(GPXUtils.exportTour(mContext, track, mTracks));

		// The GPX file and the ".tour" folder share the base name from generateFilename;
		// Statistik.html lands in that folder.
		File gpx = new File(mTracks, track.generateFilename() + ".gpx");
		String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
		// The second point's height is MAX_VALUE, so no ele element is written and its time
		// follows the trkpt tag directly.
		assertTrue(text, text.contains("<trkpt lat=\"47.28\" lon=\"11.41\">\n<time>"));
		assertTrue(new File(mTracks, track.generateFilename() + ".tour/Statistik.html").isFile());

		GPXTrack back = GPXUtils.importTour(mContext, gpx);
		assertEquals("Alm & <Grat>", back.getTitle());
		// Every point comes back with four fields: the MAX_VALUE height turns into an empty field,
		// and the third point, written without height or time, gains ",,".
		assertEquals("11.4,47.27,600,1765432100000 11.41,47.28,,1765432160000 11.42,47.29,,", back.getGeometry());
		// The track's own latitude and altitude are those of its first point, 47.27 and 600.
		assertEquals(47.27, back.getLatitude(), 0);
		assertEquals(600, back.getAltitude());
		assertEquals(2, back.getGpxWaypoints().size());
		GPXWaypoint brunnen = back.getGpxWaypoints().get(0);
		assertEquals("Brunnen", brunnen.getTitle());
		assertEquals(47.2725, brunnen.getLatitude(), 0);
		assertEquals(11.408, brunnen.getLongitude(), 0);
		assertEquals(700, brunnen.getAltitude());
		// The waypoint saved without a height comes back with MAX_VALUE, the same marker the
		// recorder's geometry uses.
		assertEquals(Integer.MAX_VALUE, back.getGpxWaypoints().get(1).getAltitude());
	}

	@Test
	public void tracksFolderListsEveryGpxFileAndRebuildsLostOrBrokenData() throws Exception {
		// The export's result is not checked here because storage is already mounted.
		GPXUtils.exportTour(mContext, track("Abendrunde", "11.4,47.27,600 11.41,47.28,650"), mTracks);
		// a GPX file copied into the folder, without the data the app keeps beside it
		Files.write(new File(mTracks, "Seeweg.gpx").toPath(), ("<gpx><trk><name>Seeweg</name><trkseg>"
				+ "<trkpt lat=\"47.3\" lon=\"11.4\"></trkpt></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
		// Listing also writes the data folder for a GPX file that had none, which is why
		// Seeweg.tour/tour exists afterwards.
		assertEquals("[Abendrunde, Seeweg]", titles(GPXUtils.getGPXTracks(mContext)));
		assertTrue(new File(mTracks, "Seeweg.tour/tour").isFile());

		// data without an id is broken: dropped with its folder, rebuilt from the GPX file next time
		File data = new File(mTracks, "Abendrunde.tour/tour");
		// Data without an id: the next listing drops the track and deletes its folder, and the
		// listing after that rebuilds it because the .gpx file is still there.
		Files.write(data.toPath(), "{\"title\":\"Abendrunde\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals("[Seeweg]", titles(GPXUtils.getGPXTracks(mContext)));
		assertFalse(data.getParentFile().exists());
		assertEquals("[Abendrunde, Seeweg]", titles(GPXUtils.getGPXTracks(mContext)));

		// a file that is no GPX is left out
		Files.write(new File(mTracks, "Kaputt.gpx").toPath(), "kein xml".getBytes(StandardCharsets.UTF_8));
		// importTour returns null for a file that does not parse, and the listing skips it.
		assertNull(GPXUtils.importTour(mContext, new File(mTracks, "Kaputt.gpx")));
		assertEquals("[Abendrunde, Seeweg]", titles(GPXUtils.getGPXTracks(mContext)));

		// a track saved offline is flagged so in the list
		OAApiV1.instance(mContext).addToSaveOfflineSet("Seeweg");
		for (GPXTrack listed : GPXUtils.getGPXTracks(mContext)) {
			assertEquals(listed.getTitle(), listed.getTitle().equals("Seeweg"), listed.isSavedOffline());
		}
	}

	/**
	 * Sorted because the listing order is not what is tested; the list's toString gives the "[a,
	 * b]" form compared above.
	 */
	private static String titles(List<GPXTrack> tracks) {
		List<String> titles = new ArrayList<>();
		for (GPXTrack track : tracks) {
			titles.add(track.getTitle());
		}
		java.util.Collections.sort(titles);
		return titles.toString();
	}
}
