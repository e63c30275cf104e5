/*
 * Tests the favourites kept by OAApiV1 in the app's files. It covers adding single objects and
 * lists, lookup by id, listing in title order, and removal, which also clears the offline set. It
 * also checks that favourites survive a new instance built by reflection, and that own GPX tracks
 * are never listed yet count as favourites and are deleted from disk when removed.
 */
package de.mirorix.api;

import static de.mirorix.api.ServedObjects.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The favourites ("Merkzettel"): add, look up, list and remove, kept in the app's files. */
@RunWith(AppTestRunner.class)
public class OAApiV1MerkzettelTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final OAApiV1 api = OAApiV1.instance(context);

	@Test
	public void favouritesAreKeptOncePerObjectInTitleOrder() {
		api.addToMerkzettel(served("tour", "1102", "Zirbenweg am Patscherkofel", ""));
		api.addToMerkzettel(served("tour", "1101", "Von der Hungerburg zur Arzler Alm", ""));
		// The list form adds 1201 and 1101 again. 1101 is kept once, and the listing is sorted by
		// title, not by the order of adding.
		api.addToMerkzettel(new ArrayList<>(Arrays.asList(
				served("poi", "1201", "Hafelekarspitze", "'geometry':'11.3861,47.3125'"),
				served("tour", "1101", "Von der Hungerburg zur Arzler Alm", ""))));
		assertEquals(Arrays.asList("Hafelekarspitze", "Von der Hungerburg zur Arzler Alm", "Zirbenweg am Patscherkofel"),
				titles(api.recieveMerkzettelListElements()));

		// adding an object again replaces the kept one
		api.addToMerkzettel(served("tour", "1102", "Almenweg am Patscherkofel", ""));
		// 1102's new title now sorts first.
		assertEquals(Arrays.asList("Almenweg am Patscherkofel", "Hafelekarspitze", "Von der Hungerburg zur Arzler Alm"),
				titles(api.recieveMerkzettelListElements()));
		// looked up by id
		assertTrue(api.isInMerkzettel(served("tour", "1101", "Hungerburg – Arzler Alm", "")));
		assertFalse(api.isInMerkzettel(served("tour", "1103", "Hafelekarspitze über den Goetheweg", "")));
	}

	@Test
	public void aRemovedFavouriteLeavesTheListAndTheOfflineSet() throws IOException {
		TourOrPoi arzlerAlm = served("tour", "1101", "Von der Hungerburg zur Arzler Alm", "");
		TourOrPoi zirbenweg = served("tour", "1102", "Zirbenweg am Patscherkofel", "");
		api.addToMerkzettel(new ArrayList<>(Arrays.asList(arzlerAlm, zirbenweg)));
		// Both calls take lists. Marking for offline sets isSavedOffline on the objects
		// getFavorites returns.
		api.addToSaveOfflineSet(new ArrayList<>(Arrays.asList(arzlerAlm, zirbenweg)));
		List<TourOrPoi> favourites = api.getFavorites();
		assertTrue(favourites.get(0).isSavedOffline() && favourites.get(1).isSavedOffline());

		// A new object with the same id is enough to remove the kept one, and that id also leaves
		// the offline set.
		api.removeFromMerkzettel(served("tour", "1101", "Von der Hungerburg zur Arzler Alm", ""));
		assertEquals(Arrays.asList("Zirbenweg am Patscherkofel"), titles(api.getFavorites()));
		assertFalse(api.getSaveOfflineSet().contains("1101"));
		assertFalse(api.isInMerkzettel(arzlerAlm));
	}

	@Test
	public void favouritesOutliveTheApiInstance() throws Exception {
		api.addToMerkzettel(served("tour", "1102", "Zirbenweg am Patscherkofel", ""));
		// the instance a restarted app makes
		Constructor<OAApiV1> constructor = OAApiV1.class.getDeclaredConstructor(Context.class);
		constructor.setAccessible(true);
		OAApiV1 restarted = constructor.newInstance(context);
		assertEquals(Arrays.asList("Zirbenweg am Patscherkofel"), titles(restarted.getFavorites()));
	}

	@Test
	public void ownTracksAreNeverStoredButCountAsFavouritesAndRemovingDeletesThem() throws IOException {
		// a recorded track in My Tracks, made as GPXUtils.importTour makes it
		File tracks = MyApplication.getTracksDirectory();
		File gpx = new File(tracks, "Meine_Runde.gpx");
		File data = new File(tracks, "Meine_Runde.tour/tour");
		data.mkdirs();
		assertTrue(gpx.createNewFile());
		GPXTrack track = new GPXTrack();
		// The gpxtrack type marks it as an own track.
		track.setType(DetailedTourOrPoiType.gpxtrack.name());
		track.setTitle("Meine Runde");
		track.setId(track.getTitle());

		// Added alone and then in a list, it still never shows in the listed favourites, yet
		// isInMerkzettel reports it.
		api.addToMerkzettel(track);
		api.addToMerkzettel(new ArrayList<>(Arrays.asList(track)));
		assertTrue(api.recieveMerkzettelListElements().isEmpty());
		assertTrue(api.isInMerkzettel(track));

		// Removal deletes the .gpx file and the .tour directory together with its contents.
		api.removeFromMerkzettel(track);
		assertFalse(gpx.exists());
		assertFalse(new File(tracks, "Meine_Runde.tour").exists());
	}

	private static List<String> titles(List<TourOrPoi> list) {
		List<String> titles = new ArrayList<>();
		for (TourOrPoi t : list) {
			titles.add(t.getTitle());
		}
		return titles;
	}
}
