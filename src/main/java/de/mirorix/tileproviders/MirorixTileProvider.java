package de.mirorix.tileproviders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.application.MyApplication;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.Polygon;
import de.mirorix.maps.Range;
import de.mirorix.saveoffline.TileDatabaseUtils;
import de.mirorix.utils.CryptoUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;

import java.io.Closeable;
import java.io.IOException;

/**
 * A Google Maps API v2 tile provider for Mirorix tiles.
 * Can load locally stored tiles from the
 * database or online (using MirorixUrlTileProvider).
 */
public final class MirorixTileProvider implements TileProvider, Closeable {

    /**
     * Edge length in pixels of the tiles built from database blobs; it matches the 256 passed by
     * MirorixUrlTileProvider.
     */
    protected static final int TILE_SIZE = 256;

    private final MapLayerType mLayerType;

    private TileProvider mUrlTileProvider;
    private SQLiteDatabase mDatabase;
    private CryptoUtils mCryptoUtils;

    private Polygon[] mNegativePolygons;
    private Polygon[] mPositivePolygons;
    private Range mNegativePolygonsZoomLevelRange;
    private Range mPositivePolygonsZoomLevelRange;

    public MirorixTileProvider(MapLayerType layerType) {
        mLayerType = layerType;
        mUrlTileProvider = new MirorixUrlTileProvider(layerType.getBaseUrl());
        // If CryptoUtils fails to initialise, mCryptoUtils stays null while the layer still asks
        // for decryption in getTile.
        if (mLayerType.usesEncryptedTiles()) {
            try {
                mCryptoUtils = CryptoUtils.getInstance();
            } catch (Exception e) {
                Log.e(getClass(), "Provider uses encrypted tiles but there is a problem initializing the CryptoUtils.");
                e.printStackTrace();
            }
        }
        refreshDatabase();
    }


    /**
     * Closes the current instance of the database used and creates a new one.
     */
    public void refreshDatabase() {
        // The old handle is closed before reopening so that only one connection stays open. If the
        // reopen fails, mDatabase still points to the closed handle, which getTile skips through
        // isOpen().
        if (mDatabase != null) {
            mDatabase.close();
        }
        try {
            mDatabase = TileDatabaseUtils.getTilesDatabaseReadOnly(MyApplication.getAppContext());
        } catch (Exception e) {
            Log.e(getClass(), "Database doesnt exist or cant be opened");
        }
    }


    /**
     * Sets the negative polygons to the TileProvider. It will only serve tiles outside of the polygons for the
     * given zoom level range.
     *
     * @param polygons   polygons to set.
     * @param zoomRange range in which the polygons are checked.
     */
    public void setNegativePolygons(Polygon[] polygons, Range zoomRange) {
        mNegativePolygons = polygons;
        mNegativePolygonsZoomLevelRange = zoomRange;
    }


    /**
     * Sets the positive polygons to the TileProvider. It will only serve tiles inside of the polygons for the
     * given zoom level range.
     *
     * @param polygons   polygons to set.
     * @param zoomRange range in which the polygons are checked.
     */
    public void setPositivePolygons(Polygon[] polygons, Range zoomRange) {
        mPositivePolygons = polygons;
        mPositivePolygonsZoomLevelRange = zoomRange;
    }


    /**
     * First tries to get the tile out of the database.
     * If that fails it will now try get the tile from the network with
     * the set url tile provider.
     *
     * @param x    coordinates of requested Tile
     * @param y    coordinates of requested Tile
     * @param zoom zoom level for requested Tile
     * @return the correct tile depending on set TileProviders
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Tiles outside the zoom range or the polygon limits are refused before the database or
        // network is used.
        if (!canServeTile(x, y, zoom)) {
            return TileProvider.NO_TILE;
        }

        if (mDatabase != null && mDatabase.isOpen()) {
            String[] columns = new String[]{"tile"};
            long lx = x;
            long ly = y;
            long lz = zoom;
            // database key built from zoom level and tile coordinates
            long key = ((lz << (int) lz) + lx << (int) lz) + ly;
            Cursor cur = mDatabase.query("tiles", columns, "key = " + key + " and provider = '" + mLayerType.name() + "'", null, null, null, null);
            if (cur.getCount() != 0) {
                cur.moveToFirst();
                byte[] blobData = cur.getBlob(0);
                if (mLayerType.usesEncryptedTiles()) {
                    blobData = mCryptoUtils != null ? mCryptoUtils.decryptData(blobData) : null;
                }
                // A null result from decryption falls through to the network, just as a missing
                // row does.
                if (blobData != null) {
                    Tile returnTile = new Tile(TILE_SIZE, TILE_SIZE, blobData);
                    cur.close();
                    return returnTile;
                }
            }
            cur.close();
        }
        // With no local tile and no network, NO_TILE is returned, so the map draws nothing for
        // that tile.
        if (NetworkUtils.isNetworkAvailable()) {
            return mUrlTileProvider.getTile(x, y, zoom);
        } else {
            return TileProvider.NO_TILE;
        }
    }


    /**
     * This checks if the tile could possibly exist for the tile
     * coordinates and zoom level.
     *
     * @param x    coordinates of requested Tile
     * @param y    coordinates of requested Tile
     * @param zoom zoom level for requested Tile
     * @return if the tile could possibly exist for the tile coordinates and zoom level.
     */
    public boolean canServeTile(int x, int y, int zoom) {
        if (!mLayerType.getZoomRange().contains(zoom)) {
            return false;
        }

        // When positive polygons apply at this zoom, the negative ones are never checked, even if
        // both are set.
        if (mPositivePolygons != null && mPositivePolygons.length > 0 && mPositivePolygonsZoomLevelRange.contains(zoom)) {
            boolean insidePolygon = false;
            for (int i = 0; i < mPositivePolygons.length; i++) {
                LatLng tileCenter = tileToLatLng(x, y, zoom);
                if (mPositivePolygons[i].contains(tileCenter)) {
                    insidePolygon = true;
                    break;
                }
            }
            // A tile is served only when its center lies inside at least one positive polygon.
            return insidePolygon;

        } else if (mNegativePolygons != null && mNegativePolygons.length > 0 && mNegativePolygonsZoomLevelRange.contains(zoom)) {
            boolean insidePolygon = false;
            for (int i = 0; i < mNegativePolygons.length; i++) {
                LatLng tileCenter = tileToLatLng(x, y, zoom);
                if (mNegativePolygons[i].contains(tileCenter)) {
                    insidePolygon = true;
                    break;
                }
            }
            // A tile is refused when its center lies inside any negative polygon.
            return !insidePolygon;
        }
        return true;
    }



    /**
     * Converts a set of tile coordinates and zoom level to a LatLng coordinates.
     * The LatLng position is the center point of the tile.
     *
     * @param x     coordinates of requested Tile
     * @param y     coordinates of requested Tile
     * @param zoom  zoom level for requested Tile
     * @return      the coordinates of the tile's center point
     */
    private LatLng tileToLatLng(int x, int y, int zoom) {
        // Inverse Web Mercator for the tile center (the +0.5): zoom 0, x = 0 gives longitude 0; y
        // = 0 gives latitude 0.
        double longitude = (((x + 0.5) / Math.pow(2.0, zoom) * 360.0) - 180.0);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI - (2.0 * Math.PI * (y + 0.5)) / Math.pow(2.0, zoom))));
        return new LatLng(latitude, longitude);
    }


    @Override
    public void close() throws IOException {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }
}
