/*
 * Represents one selectable map layer, described by title, description and a MapLayerType. The
 * type supplies its default selection, saveability, base URL and zoom range. The tile provider is
 * created lazily and cached, and selecting the layer drops the cache so the next getTileProvider
 * or createTileOverlayOptions call builds a fresh one. Types without a base URL have no provider
 * and no overlay options.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.model.TileOverlayOptions;

import de.mirorix.application.IOfflineSettings;
import de.mirorix.tileproviders.MirorixTileProvider;
import de.mirorix.utils.NetworkUtils;

public class MapLayer
{
	private String mTitle;
	private String mDescription;
	private MapLayerType mLayerType;
	private boolean mSelected;
	private MirorixTileProvider mTileProvider;

	public MapLayer(String title, String description, MapLayerType layerType)
	{
		mTitle = title;
		mDescription = description;
		mLayerType = layerType;
		mSelected = false;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public MapLayerType getLayerType()
	{
		return mLayerType;
	}

	public boolean isSelectedPerDefault()
	{
		return mLayerType.isSelectedPerDefault();
	}

	public boolean isSaveable(IOfflineSettings offlineSettings)
	{
		return mLayerType.isSaveable(offlineSettings);
	}

	/**
	 * A layer without a tile provider reports that it can serve any tile.
	 */
	public boolean canServeTile(int x, int y, int zoom)
	{
		return getTileProvider() == null || getTileProvider().canServeTile(x, y, zoom);
	}

	/**
	 * Without a network connection, the type's range is narrowed by intersecting it with Range(10,
	 * 16).
	 */
	public Range getZoomRange()
	{
		boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
		if (isNetworkAvailable)
			return mLayerType.getZoomRange();
		else
			return mLayerType.getZoomRange().intersect(new Range(10, 16));
	}

	/**
	 * Only selecting discards the cached provider. Deselecting keeps it.
	 */
	public void setSelected(boolean selected)
	{
		mSelected = selected;
		if (selected)
			mTileProvider = null;
	}

	public boolean isSelected()
	{
		return mSelected;
	}

	public MirorixTileProvider getTileProvider()
	{
		if (mTileProvider == null && getLayerType().getBaseUrl() != null)
		{
			mTileProvider = new MirorixTileProvider(getLayerType());
		}
		return mTileProvider;
	}

	/**
	 * Returns null when the type has no base URL. Otherwise refreshDatabase is called on the
	 * provider each time, before it is attached to the new options.
	 */
	protected TileOverlayOptions createTileOverlayOptions()
	{
		TileOverlayOptions result = null;
		if (getLayerType().getBaseUrl() != null)
		{
			result = new TileOverlayOptions();
			MirorixTileProvider atp = getTileProvider();
			atp.refreshDatabase();
			result.tileProvider(atp);
		}
		return result;
	}
}
