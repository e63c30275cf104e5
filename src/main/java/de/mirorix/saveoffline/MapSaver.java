package de.mirorix.saveoffline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.mirorix.maps.MapLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Collects map tiles around points or areas for zoom levels 10 to 16 and all given layers, then
 * downloads them into the tile database.
 */
public class MapSaver {
	private List<MapLayer>  mMapLayers;
  private Context         mContext;
  private HashSet<TileInfo> mTilesToLoad;
  private SQLiteDatabase    mDatabase;
	
	//Zoom-Level for saving offline-Maps.
	private static final int ZOOM_MIN = 10;
	private static final int ZOOM_MAX = 16;
	
	public MapSaver(Context context, List<MapLayer> mapLayers) {
	  mContext = context;
	  mDatabase= TileDatabaseUtils.getTilesDatabase(mContext);
	  mMapLayers = new ArrayList<MapLayer>();
	  mTilesToLoad = new HashSet<TileInfo>();
	  
	  // Stores the caller's list itself rather than the empty list created above.
	  mMapLayers = mapLayers;
	}

  public boolean hasDatabase() {
    return mDatabase != null;
  }
	
	/**
	 * Method to add a point to be saved.
	 * @param latitude
	 * @param longitude
	 */
	public void addCoordinate(double latitude, double longitude){
		for(int currentZoom = ZOOM_MIN; currentZoom <= ZOOM_MAX; currentZoom++){
		  TileInfo currentTile = TileUtils.getMapTileFromCoordinates(latitude, longitude, currentZoom);
		  
		  // Takes the tile and its neighbours one step away on each side, giving 3x3 tiles per
		  // zoom level if the offsets apply to x and y.
		  TileInfo begin = TileUtils.getRelativeTileInfo(currentTile, -1);
		  TileInfo end = TileUtils.getRelativeTileInfo(currentTile, 1);
		  
		  addTiles(begin, end, currentZoom);
		}
	}

	/**
	 * Method to add a region to be saved.
	 * @param north
	 * @param west
	 * @param east
	 * @param south
	 */
	public void addArea(double north, double west, double east, double south) {
	  for (int currentZoom = ZOOM_MIN; currentZoom <= ZOOM_MAX; currentZoom++) {
		  TileInfo northWest = TileUtils.getMapTileFromCoordinates(north, west, currentZoom);
      TileInfo southEast = TileUtils.getMapTileFromCoordinates(south, east, currentZoom);
		  
		  // Expects north/west to give the lower x and y, because addTiles loops upward from begin
		  // to end.
		  addTiles(northWest, southEast, currentZoom);
		}
	}
  
	
	public long getBytesToLoad() {
	  // return amount of bytes to load (estimated per tile)
	  return mTilesToLoad != null ? mTilesToLoad.size() * 35480L : 0;
	}
	
	
	public boolean canSaveTiles() {
	  float totalBytesAvailableSd;
	  // Checks the free space on whichever card holds the tile database.
	  if (TileDatabaseUtils.usingTileDatabaseOnExtSd(mContext)) {
	    totalBytesAvailableSd = SdcardHelper.instance().bytesAvailableOnExtSdCard();
	  } else {
	    totalBytesAvailableSd = SdcardHelper.instance().bytesAvailableOnSdCard();
	  }
	  long bytesToLoad = getBytesToLoad();
	  
	  if (totalBytesAvailableSd >= bytesToLoad) {
	    return true;
	  } else {
	    return false;
	  }
	}
	
	
	/**
	 * Start downloading tiles for all given coordinates
	 */
	public void saveTiles(BlockingTileLoader.BlockingTileLoaderListener listener) {
	  // create new loader
	  BlockingTileLoader tileLoader = new BlockingTileLoader(mContext, mDatabase, mTilesToLoad, listener);
	  tileLoader.startLoading();
	  
	  // close database
	  mDatabase.close();
	}
	
	
	/**
	 * Captures all tiles between the given tiles which need to be prefetched for the specified zoom-level and all map layers.
	 * @param begin upper left tile
	 * @param end lower right tile
	 * @param zoom
	 */
	private void addTiles(TileInfo begin, TileInfo end, int zoom) {
	  // iterate over all tiles of current zoom-level and add tileInfo to preload-list

	  for (int i = begin.x; i <= end.x; i++) {
	    for (int j = begin.y; j <= end.y; j++) {

	      for (MapLayer layer : mMapLayers) {
	        // Tiles are added only for layers that can serve them; the set removes duplicates from
	        // overlapping points.
	        if (layer.canServeTile(i, j, zoom)) {
	          mTilesToLoad.add(new TileInfo(i, j, zoom, layer));
	        }
	      }
      }
	  }
	}
}
