/*
 * Loads map tiles over HTTP for Google Maps: subclasses only supply the tile URL, and the final
 * getTile fetches it with the User-Agent and Referer values read from OAApiV1 when the provider is
 * built. The whole response body becomes the tile's image bytes, with the tile size passed to the
 * constructor used for both width and height. Failures of any kind give a null tile.
 */
package de.mirorix.tileproviders;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class UrlTileProvider implements TileProvider {

	private String mUserAgentHeaderValue;
	private String mRefererHeaderValue;
	private int mTileSize;

	/**
	 * The header values are read once here and reused for every tile request this provider makes.
	 */
	protected UrlTileProvider(int tileSize) {
		super();
		mTileSize = tileSize;

		OAApiV1 api = OAApiV1.instance(MyApplication.getAppContext());
		mUserAgentHeaderValue = api.getUserAgentHeaderValue();
		mRefererHeaderValue = api.getRefererHeaderValue(false);
	}

	/**
	 * Leverages the {@link #getTileUrl(int, int, int)} method and tries to
	 * return a {@link Tile} via the given URL. If anything goes wrong, null
	 * is returned.
	 */
	@Override
	public final Tile getTile(int x, int y, int zoom) {
		Tile tile = null;
		try {

			ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// getTileUrl must return a URL that toURI can convert; otherwise the exception is
			// caught and getTile returns null.
			HttpGet httpGet = new HttpGet(getTileUrl(x, y, zoom).toURI());
			httpGet.addHeader("User-Agent", mUserAgentHeaderValue);
			httpGet.addHeader("Referer", mRefererHeaderValue);

			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status outside 200 to 299 returns null without reading the body.
			if (statusCode < 200 || statusCode >= 300) {
				return null;
			}
			HttpEntity entity = response.getEntity();

			InputStream inputStream = entity.getContent();
			byte[] byteBuffer = new byte[8192];
			// Copies the body in 8192-byte chunks until read returns -1 at the end of the stream.
			int len = inputStream.read(byteBuffer);

			while (len > 0) {
				baOutputStream.write(byteBuffer, 0, len);
				len = inputStream.read(byteBuffer);
			}

			byte[] tileData = baOutputStream.toByteArray();

			if (tileData != null) {
				// The tile is square: mTileSize is used for both width and height.
				tile = new Tile(mTileSize, mTileSize, tileData);
			}

			Log.e(getClass(), "Tile loaded with custom url tileprovider");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tile;
	}

	/**
	 * Implementations must return the URL of the tile image at [x,y,zoom].
	 */
	public abstract URL getTileUrl(int x, int y, int zoom);
}
