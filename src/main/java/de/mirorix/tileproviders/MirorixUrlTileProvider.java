package de.mirorix.tileproviders;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A TileProvider for the Google Maps API v2 that can load tiles from a given source URL.
 */
public class MirorixUrlTileProvider extends UrlTileProvider {

    public static final int MIRORIX_SERVER_COUNT = 4;
    private String mBaseUrl;

    public MirorixUrlTileProvider(String baseUrl) {
        super(256);
        mBaseUrl = baseUrl;
    }


    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        URL url;
        try {
            // Spreads requests over the servers: x + y = 7 selects server 3. The base URL is a
            // format string that takes the server number, zoom, x and y in that order.
            int servernumber = (x + y) % MIRORIX_SERVER_COUNT;
            url = new URL(String.format(mBaseUrl, servernumber, zoom, x, y));
        } catch (MalformedURLException e) {
            // A null URL makes UrlTileProvider report that no tile is available.
            return null;
        }
        return url;
    }
}
