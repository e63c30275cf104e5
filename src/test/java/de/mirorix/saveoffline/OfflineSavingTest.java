/*
 * Checks offline saving of a tour with its map area, from the user's menu action through the
 * stored tiles to the offline map, and the tile arithmetic beneath it. The first test drives the
 * whole app with AppDriver: it saves the object, checks the sizes in the offline settings, cuts
 * the network to see the saved map drawn, deletes everything and sees it blank. The other two call
 * TileUtils, MapSaver and BlockingTileLoader directly. They check tile numbers and byte estimates,
 * then store two real tiles in the tiles database, where one layer's tiles are encrypted. The last
 * test reads them back through MirorixTileProvider without a network.
 */
package de.mirorix.saveoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.google.android.gms.maps.model.TileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapScreen;
import de.mirorix.start.AppDriver;
import de.mirorix.start.AppTestRunner;
import de.mirorix.tileproviders.MirorixTileProvider;
import de.mirorix.utils.CryptoUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Saving an object and its map area offline, and the tile rules beneath it. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineSavingTest {

	/**
	 * First four bytes of every PNG file; a blob that starts with them was stored as plain image
	 * data, one that doesn't was stored in another form.
	 */
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G' };
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Main menu ready for a saving run: services run as on a device, external storage is mounted
	 * with 1024 MB free so the download has room, and the start dialogs are closed so taps reach
	 * the menu.
	 */
	private static AppDriver mainMenu() {
		AppDriver app = new AppDriver().start();
		app.hostServices();
		app.mountExternalStorage();
		app.freeExternalStorage(1024);
		app.closeStartDialogs();
		return app;
	}

	/**
	 * AppDriver.prepare made Wi-Fi the active network; clearing the active network info makes the
	 * app see no connection from here on.
	 */
	private void networkLost() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * The offline settings line that reports the map storage, found by its prefix; null when the
	 * screen shows no such line.
	 */
	private static String mapsSize(AppDriver app) {
		for (String text : app.texts()) {
			if (text.startsWith("Offline-Karten")) {
				return text;
			}
		}
		return null;
	}

	@Test
	public void objectIsSavedWithItsMapAreaTheMapDrawnOfflineAndAllDeleted() {
		AppDriver app = mainMenu();
		app.tap("Touren");
		app.tap("Tourenliste");
		app.waitFor("Zirbenweg am Patscherkofel");
		app.tap("Zirbenweg am Patscherkofel");
		app.tapMenu("Offline speichern");
		app.tap("OK");
		// The download runs behind a dialog; poll in 500 ms steps of the looper's clock until the
		// dialog closes, giving up after 120 s of wall-clock time so a stuck download ends the
		// loop and the toast check fails.
		for (long deadline = System.currentTimeMillis() + 120000; app.dialog() != null && System.currentTimeMillis() < deadline;) {
			app.waitMillis(500);
		}
		assertEquals("Download erfolgreich.", ShadowToast.getTextOfLatestToast());
		// Three backs leave the tour screens and return to the menu that offers "Werkzeuge".
		app.back();
		app.back();
		app.back();

		app.tap("Werkzeuge");
		app.tap("Offline-Einstellungen");
		// Both the map tiles and the saved content must now take up more than zero bytes.
		assertNotEquals("Offline-Karten belegen 0 Byte Speicherplatz.", mapsSize(app));
		assertFalse(app.texts().contains("Inhalte belegen 0 Byte Speicherplatz."));
		app.back();
		app.back();

		// without a network the map draws the saved tiles
		networkLost();
		app.tap("Karte");
		// With no network, anything other than the blank colour can only come from tiles read out
		// of the offline store.
		assertNotEquals(MapScreen.BLANK, MapScreen.mapColour(app));
		app.back();

		app.tap("Werkzeuge");
		app.tap("Offline-Einstellungen");
		app.tap("Löschen");
		app.tap("OK");
		// Deleting the offline data brings the map storage back to zero bytes.
		assertEquals("Offline-Karten belegen 0 Byte Speicherplatz.", mapsSize(app));
		app.back();
		app.back();
		app.tap("Karte");
		// After deletion, with the network still gone, nothing is left to draw, so the map stays
		// blank.
		assertEquals(MapScreen.BLANK, MapScreen.mapColour(app));
	}

	@Test
	public void tileNumbersOfAPointOrAnAreaAtEachZoomAndLayer() {
		// External storage is mounted before any tile code runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The expected numbers agree with x = floor((lon + 180) / 360 × 2^zoom); at zoom 1,
		// longitude 0 gives 0.5 × 2 = 1.
		TileInfo tile = TileUtils.getMapTileFromCoordinates(0, 0, 1);
		assertEquals(List.of(1, 1), List.of(tile.x, tile.y));
		// For example (11.4041 + 180) / 360 × 4096 ≈ 2177.8, so x is 2177 at zoom 12.
		tile = TileUtils.getMapTileFromCoordinates(47.2692, 11.4041, 12);
		assertEquals(List.of(2177, 1436, 12), List.of(tile.x, tile.y, tile.zoom));
		// A point in the southern and eastern hemisphere: (151.21 + 180) / 360 × 1024 ≈ 942.1
		// gives x 942.
		tile = TileUtils.getMapTileFromCoordinates(-33.86, 151.21, 10);
		assertEquals(List.of(942, 614), List.of(tile.x, tile.y));
		// An offset of -1 moves one tile left and one tile up at the same zoom: 942, 614 becomes
		// 941, 613 at zoom 10.
		TileInfo before = TileUtils.getRelativeTileInfo(tile, -1);
		assertEquals(List.of(941, 613, 10), List.of(before.x, before.y, before.zoom));

		// Two layer types: their layer type decides at which zoom levels they have tiles, and so
		// how many tiles an area or point needs.
		MapLayer osm = new MapLayer("", "", MapLayerType.MIRORIX_OSM);
		MapLayer gradient = new MapLayer("", "", MapLayerType.OA_GRADIENT_DEGREES_LAYER);
		// an area: every tile between its corners from zoom 10 to 16, per layer that has tiles at the zoom
		MapSaver area = new MapSaver(context, List.of(osm, gradient));
		// The corners are passed as two latitudes and two longitudes; the expected total is the
		// sum of both layers' tile counts (376 and 370) times the same per-tile constant.
		area.addArea(47.30, 11.35, 11.45, 47.25);
		assertEquals((376 + 370) * 35480L, area.getBytesToLoad());
		// Adding the very same area again leaves the total unchanged, so tiles already counted are
		// not counted twice.
		area.addArea(47.30, 11.35, 11.45, 47.25);
		assertEquals((376 + 370) * 35480L, area.getBytesToLoad());
		// a point: its tile and the eight around it
		MapSaver point = new MapSaver(context, List.of(osm, gradient));
		point.addCoordinate(47.2692, 11.4041);
		// Nine tiles at each zoom: seven levels for the first layer and five for the second, 108
		// tiles in all, times the same per-tile constant.
		assertEquals((7 * 9 + 5 * 9) * 35480L, point.getBytesToLoad());
	}

	@Test
	public void savedTilesAreReadBackWithoutANetworkEncryptedWhereTheLayerSaysSo() throws Exception {
		// Tiles are fetched over HTTP from the local content server, so it must run before the
		// loader starts.
		contentapi.ContentApiServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapLayer osm = new MapLayer("", "", MapLayerType.MIRORIX_OSM);
		MapLayer swissTopo = new MapLayer("", "", MapLayerType.SWISSTOPO);
		SQLiteDatabase database = TileDatabaseUtils.getTilesDatabase(context);
		// counts[0] counts fetched tiles, counts[1] counts tiles the loader found already stored;
		// an array so the anonymous listener can change them.
		int[] counts = new int[2];
		BlockingTileLoader.BlockingTileLoaderListener listener = new BlockingTileLoader.BlockingTileLoaderListener() {
			@Override
			public void onTileLoaded(TileInfo tile, int loadedTiles, int tilesToLoad) {
				counts[0]++;
			}

			@Override
			public void onTileAlreadyPresent(TileInfo tile, int loadedTiles, int tilesToLoad) {
				counts[1]++;
			}

			@Override
			public boolean shouldCancel() {
				return false;
			}
		};
		// Same x, y and zoom but different layers; both tiles are kept because the layer is part
		// of the tile's identity.
		Set<TileInfo> tiles = Set.of(new TileInfo(8530, 5766, 14, osm), new TileInfo(8530, 5766, 14, swissTopo));
		new BlockingTileLoader(context, database, tiles, listener).startLoading();
		// A first load into an empty database fetches both tiles and finds none present.
		assertEquals(List.of(2, 0), List.of(counts[0], counts[1]));
		byte[] osmBlob = blob(database, "MIRORIX_OSM");
		byte[] swissTopoBlob = blob(database, "SWISSTOPO");
		// The OSM layer's tile is stored as a plain PNG, the Swisstopo one is not, and decrypting
		// the Swisstopo blob with CryptoUtils yields a PNG again.
		assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(osmBlob, 4));
		assertFalse(Arrays.equals(PNG_SIGNATURE, Arrays.copyOf(swissTopoBlob, 4)));
		byte[] swissTopoPng = CryptoUtils.getInstance().decryptData(swissTopoBlob);
		assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(swissTopoPng, 4));
		// loaded again, they are found in the database
		new BlockingTileLoader(context, database, tiles, listener).startLoading();
		// The second run adds two to the "already present" count and none to the fetched count.
		assertEquals(List.of(2, 2), List.of(counts[0], counts[1]));

		networkLost();
		// With the network gone, the provider serves exactly the stored bytes for a plain layer
		// and the decrypted image for an encrypted one.
		assertArrayEquals(osmBlob, new MirorixTileProvider(MapLayerType.MIRORIX_OSM).getTile(8530, 5766, 14).data);
		MirorixTileProvider swissTopoTiles = new MirorixTileProvider(MapLayerType.SWISSTOPO);
		assertArrayEquals(swissTopoPng, swissTopoTiles.getTile(8530, 5766, 14).data);
		// The neighbouring tile was never saved, so offline the provider has nothing to give for
		// it.
		assertSame(TileProvider.NO_TILE, swissTopoTiles.getTile(8531, 5766, 14));
		// outside the layer's zoom levels there is no tile at all
		assertSame(TileProvider.NO_TILE, swissTopoTiles.getTile(266, 180, 9));
	}

	/**
	 * Reads the stored blob of the first row whose provider column holds the layer type's name;
	 * fails with that name as the message when no row exists.
	 */
	private static byte[] blob(SQLiteDatabase database, String provider) {
		try (Cursor cursor = database.query("tiles", new String[] { "tile" }, "provider = ?", new String[] { provider }, null, null, null)) {
			assertTrue(provider, cursor.moveToFirst());
			return cursor.getBlob(0);
		}
	}
}
