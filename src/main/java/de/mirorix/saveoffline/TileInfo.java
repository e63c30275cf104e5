package de.mirorix.saveoffline;

import de.mirorix.maps.MapLayer;

/**
 * Identifies one map tile by its x, y, zoom and layer, with a counter of failed downloads that
 * takes no part in equality or hashing.
 */
public class TileInfo {

	public final int x;
	public final int y;
	public final int zoom;
	public final MapLayer mapLayer;
	private int mFailedDownloadCount;
	
	public TileInfo(int x, int y, int zoom, MapLayer mapLayer) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.mapLayer = mapLayer;
		mFailedDownloadCount = 0;
	}
	
	@Override
	public int hashCode(){
		// x ab Bit 19, y in den Bits 6 bis 18, zoom in den unteren Bits
		int hash = (x << 19) & ~((1<<19)-1);
		// Only the low 13 bits of x and of y are kept. For example, x=3, y=5, zoom=4 gives 1572864
		// + 320 + 4 = 1573188.
		hash |= (y << 6) & (((1<<13)-1)<<6);
		hash |= zoom;
		return hash;
	}

	public void downloadFailed(){
		mFailedDownloadCount++;
	}
	
	public int getFailedDownloadCount(){
		return mFailedDownloadCount;
	}
	
	@Override
	public boolean equals(Object o){
		boolean result = super.equals(o);
		if(o != null && o instanceof TileInfo){
			TileInfo tileInfo = (TileInfo) o;
			// Layers count as equal by their layer type, not as the same object. Any object that
			// is not a TileInfo falls back to identity.
			result = ((tileInfo.x == this.x) && (tileInfo.y == this.y) && (tileInfo.zoom == this.zoom) && (tileInfo.mapLayer.getLayerType() == this.mapLayer.getLayerType()));
		}
		return result;
	}
	
	@Override
	public String toString(){
		final StringBuilder builder = new StringBuilder();
		builder.append("z=").append(zoom).append(" ");
		builder.append("x=").append(x).append(" ");
		builder.append("y=").append(y).append(" ");
		builder.append("layer=").append(mapLayer.getLayerType().name());
		return builder.toString();
	}
}
