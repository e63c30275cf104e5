/*
 * Downloads a set of map tiles one by one into the SQLite "tiles" table and blocks until every
 * tile is stored, skipped or given up on, or the listener asks to cancel. The loader keeps a
 * private set of pending tiles and walks it repeatedly, restarting the iterator whenever a pass
 * ends. A tile leaves the set once it is found in the table, once it has been downloaded, or once
 * its failure count exceeds 5. Tiles that fail fewer times stay in the set and are tried again on
 * a later pass.
 */
package de.mirorix.saveoffline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.mirorix.api.OAApiV1;
import de.mirorix.utils.CryptoUtils;
import de.mirorix.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BlockingTileLoader {
		  
  private String             mRefererHeaderValue;
  private String             mUserAgentHeaderValue;
  /**
   * Polled before each tile and told about progress after each one.
   */
  private BlockingTileLoaderListener mListener;
  private Set<TileInfo>      mTilesToLoad;
	private SQLiteDatabase     mTileDatabase;
	private CryptoUtils				 mCryptoUtils;
  
  public interface BlockingTileLoaderListener {
    void onTileAlreadyPresent(TileInfo tile, int loadedTiles, int tilesToLoad);
    void onTileLoaded(TileInfo tile, int loadedTiles, int tilesToLoad);
    boolean shouldCancel();
  }
  
  
  public BlockingTileLoader(Context context, SQLiteDatabase tileDatabase, Set<TileInfo> tiles, BlockingTileLoaderListener listener) {
    mTileDatabase = tileDatabase;
    mListener = listener;
    mTilesToLoad = new HashSet<TileInfo>();
    // The tiles are copied into a new set, so removals during loading leave the caller's set
    // untouched.
    mTilesToLoad.addAll(tiles);
    
    OAApiV1 oaApi = OAApiV1.instance(context);
    mUserAgentHeaderValue = oaApi.getUserAgentOfflineHeaderValue();
    mRefererHeaderValue = oaApi.getRefererHeaderValue(true);
    
    // If this throws, the stack trace is printed and mCryptoUtils stays null.
    try {
			mCryptoUtils = CryptoUtils.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
  }
  
  
  /**
   * Start blocking loading
   */
  public void startLoading() {
    Iterator<TileInfo> iterator = mTilesToLoad.iterator();
    int tileCount = mTilesToLoad.size();
    
    // The size check ends the loop once every tile has left the set, and iterator.hasNext() guards
    // the case where the loop starts on an empty set.
    while(mTilesToLoad.size() > 0 && !mListener.shouldCancel() && iterator.hasNext()) {
      TileInfo toLoad = iterator.next();
      
      // Check if tiles already exist in tiles database
      long z = toLoad.zoom;
			long x = toLoad.x;
			long y = toLoad.y;
			// Packs zoom, x and y into the row key by shifting with the zoom itself; for z=2, x=1,
			// y=3 it gives ((2<<2)+1)<<2 = 36, plus 3 = 39.
			long key = ((long) (((z << z) + x) << z) + y);
			String provider = toLoad.mapLayer.getLayerType().name();
			
			Cursor cursor = mTileDatabase.query("tiles",
							new String[] { "key" },  // which columns to return
							"key = " + key + " AND provider = '" + provider + "'", // where clause
							null, // where arguments
							null, null, null); 
			
			int count = cursor.getCount(); 
			cursor.close();
			
			if (count > 0) {
				Log.v(this.getClass(), "tile " + toLoad + " already in database -> no need to download");
				iterator.remove();
				// The done count is the starting count minus the tiles still pending.
				mListener.onTileAlreadyPresent(toLoad, tileCount-mTilesToLoad.size(), mTilesToLoad.size());
				// This reset is needed here because the continue below skips the reset at the end
				// of the loop.
				if (!iterator.hasNext()) {
					iterator = mTilesToLoad.iterator();
				}
				continue;
			}
			
			// Init objects for downloading
			ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
			InputStream inputStream = null;
			
			try {
        // compute server counter (0-3) 
        int serverCounter = (int) ((toLoad.x + toLoad.y) % 4);
        
        // build downloadUrl string
        String downloadUrlString = String.format(toLoad.mapLayer.getLayerType().getBaseUrl(),
            serverCounter, toLoad.zoom, toLoad.x, toLoad.y);
        
        // start HTTP connection
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(downloadUrlString);
        httpGet.addHeader("User-Agent", mUserAgentHeaderValue);
        httpGet.addHeader("Referer", mRefererHeaderValue);
        
        HttpResponse httpResponse = httpClient.execute(httpGet);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // A non-2xx status is turned into an IOException, so it counts as a failed try.
        if (statusCode < 200 || statusCode >= 300) {
          throw new IOException("Unexpected HTTP status " + statusCode + " for tile " + toLoad);
        }
        inputStream = httpResponse.getEntity().getContent();
        
        // download the tile
        byte[] byteBuffer = new byte[8192];
        int count2;
        while ((count2 = inputStream.read(byteBuffer)) > 0) {
        	baOutputStream.write(byteBuffer, 0, count2);
        }
        
        byte[] tileData = baOutputStream.toByteArray();

        if (toLoad.mapLayer.getLayerType().usesEncryptedTiles()) {
          tileData = mCryptoUtils.encryptData(tileData);
				}
        // When tileData is null, no row is inserted, but the tile is still removed from the set
        // below.
        if(tileData != null) {
        	// tile successfully downloaded -> save it into database
      		ContentValues values = new ContentValues(3);
      		values.put("key", key);
      		values.put("provider", provider);
      		values.put("tile", tileData);
      		mTileDatabase.insert("tiles", null, values);
      		Log.v(this.getClass(), "tile " + toLoad + " downloaded and stored in db");
        }
        
        iterator.remove();
        
			} catch (IOException e) {
			  toLoad.downloadFailed();
				Log.e(this.getClass(),"Error downloading: '" + toLoad);
				// Failed tiles stay in the set and are retried on later passes until this count
				// goes above 5.
				if (toLoad.getFailedDownloadCount() > 5) {
					iterator.remove();
				}
				e.printStackTrace();
			
			} finally {
			  try {
          if (baOutputStream != null) {
            baOutputStream.close();
          }
          if (inputStream != null) {
            inputStream.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
			}
      
      // Called after both successful and failed downloads, so listeners get one progress event per
      // try.
      mListener.onTileLoaded(toLoad, tileCount-mTilesToLoad.size(), mTilesToLoad.size());
      
      // check if we must start again over the list
      if (!iterator.hasNext()) {
        iterator = mTilesToLoad.iterator();
      }
      
    }
	}
}
