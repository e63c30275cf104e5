/*
 * Models a top-level map layer that owns an ordered list of sub-layers. It turns its own type and
 * the selected sub-layers into a stack of tile overlay options. Selection state lives on each
 * sub-layer. The zoom range, the OSM check and the overlay stack read only selected sub-layers,
 * while the saveable list checks saveability instead. For some layer types the tile providers are
 * handed positive or negative polygon sets from MapPolygons, together with a zoom range, before
 * the options are returned.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.model.TileOverlayOptions;

import de.mirorix.application.IOfflineSettings;
import de.mirorix.tileproviders.MirorixTileProvider;

import java.util.ArrayList;
import java.util.List;

public class MainMapLayer extends MapLayer
{
	/**
	 * Sub-layers are kept in insertion order. addLayer only appends, so the positions used by
	 * getSubLayer and activateSubLayer stay stable.
	 */
	private ArrayList<MapLayer> mSubLayers = new ArrayList<MapLayer>();

	public MainMapLayer(String title, String description, MapLayerType layerType)
	{
		super(title, description, layerType);
	}

	/**
	 * Starts with this layer's own zoom range and folds in, via Range.add, the range of each
	 * selected sub-layer in list order. Unselected sub-layers do not affect the result.
	 */
	public Range getZoomRangeLayered()
	{
		Range zoomRange = getZoomRange();
		for (MapLayer l : mSubLayers)
		{
			if (l.isSelected())
				zoomRange = zoomRange.add(l.getZoomRange());
		}
		return zoomRange;
	}

	public void addLayer(MapLayer mapLayer)
	{
		mSubLayers.add(mapLayer);
	}

	public int getSubLayerCount()
	{
		return mSubLayers.size();
	}

	public MapLayer getSubLayer(int position)
	{
		return mSubLayers.get(position);
	}

	/**
	 * Sets the sub-layer flag to the given value but always marks this main layer as selected,
	 * even when the sub-layer is being turned off. An invalid position throws
	 * IndexOutOfBoundsException from ArrayList.get.
	 */
	public void activateSubLayer(int position, boolean value)
	{
		getSubLayer(position).setSelected(value);
		setSelected(true);
	}

	/**
	 * Returns true at the first selected sub-layer of either OSM type. The main layer's own type
	 * is not checked.
	 */
	public boolean containsOSMContent()
	{
		for (MapLayer layer : mSubLayers)
		{
			if (!layer.isSelected())
				continue;
			MapLayerType lt = layer.getLayerType();
			if (lt == MapLayerType.MIRORIX_OSM || lt == MapLayerType.MIRORIX_OSM_WINTER)
				return true;
		}
		return false;
	}

	/**
	 * Returns an empty list when this layer itself is not saveable, so no sub-layer is offered on
	 * its own. Otherwise this layer comes first, followed by its saveable sub-layers in list
	 * order, whether or not they are selected.
	 */
	public ArrayList<MapLayer> getSaveableLayers(IOfflineSettings offlineSettings)
	{
		ArrayList<MapLayer> result = new ArrayList<MapLayer>();

		if (isSaveable(offlineSettings))
		{
			result.add(this);
			for (int i = 0; i < getSubLayerCount(); ++i)
			{
				MapLayer subLayer = getSubLayer(i);
				if (subLayer.isSaveable(offlineSettings))
					result.add(subLayer);
			}
		}
		return result;
	}

	/**
	 * Builds overlay options in drawing order, starting from this layer's base overlay. Layer
	 * types not listed in the switch yield an empty list.
	 */
	public List<TileOverlayOptions> getOverlays()
	{
		List<TileOverlayOptions> selectedOverlays = new ArrayList<TileOverlayOptions>();

		TileOverlayOptions baseOverlay = null, positiveOverlay = null;
		MapLayerType layerType = getLayerType();
		switch (layerType)
		{
		case OUTDOORACTIVE_WINTER:
			baseOverlay = createTileOverlayOptions();
			selectedOverlays.add(baseOverlay);
			addSubLayers(selectedOverlays, this);
			break;
		// For the OSM main types, every selected sub-layer is appended directly. It skips the
		// reordering and negative polygons that addSubLayers applies.
		case MIRORIX_OSM:
		case MIRORIX_OSM_WINTER:
			baseOverlay = createTileOverlayOptions();
			selectedOverlays.add(baseOverlay);
			for (int i = 0; i < getSubLayerCount(); ++i)
			{
				MapLayer subLayer = getSubLayer(i);
				if (subLayer.isSelected())
					selectedOverlays.add(subLayer.createTileOverlayOptions());
			}
			break;
		// The Swisstopo base provider is limited to the positive polygons for this type and this
		// layer's zoom range before the sub-layers are added.
		case SWISSTOPO:
			baseOverlay = createTileOverlayOptions();
			positiveOverlay = baseOverlay;
			MirorixTileProvider atp = (MirorixTileProvider) positiveOverlay.getTileProvider();
			atp.setPositivePolygons(MapPolygons.getPositivePolygons(layerType), getZoomRange());
			selectedOverlays.add(baseOverlay);

			addSubLayers(selectedOverlays, this);
			break;
		case OUTDOORACTIVE_SUMMER:
			// When a topo sub-layer is selected, the base provider gets the negative polygons for
			// topo within this summer type. The topo overlay on top gets topo's positive polygons,
			// and both use the topo type's own zoom range. addSubLayers skips TOPO_LAYER, so topo
			// is not added a second time.
			MapLayer summerTopoLayer = getSelectedLayerByType(MapLayerType.TOPO_LAYER);
			if (summerTopoLayer != null)
			{
				baseOverlay = createTileOverlayOptions();
				MirorixTileProvider baseAtp = (MirorixTileProvider) baseOverlay.getTileProvider();
				baseAtp.setNegativePolygons(MapPolygons.getNegativePolygons(MapLayerType.TOPO_LAYER, layerType),
						MapLayerType.TOPO_LAYER.getZoomRange());
				selectedOverlays.add(baseOverlay);

				positiveOverlay = summerTopoLayer.createTileOverlayOptions();
				MirorixTileProvider summerAtp = (MirorixTileProvider) positiveOverlay.getTileProvider();
				summerAtp.setPositivePolygons(MapPolygons.getPositivePolygons(MapLayerType.TOPO_LAYER), MapLayerType.TOPO_LAYER.getZoomRange());
				selectedOverlays.add(positiveOverlay);

				addSubLayers(selectedOverlays, this);
			}
			else
			{
				// without a selected topo layer the summer map is shown like the winter map
				baseOverlay = createTileOverlayOptions();
				selectedOverlays.add(baseOverlay);
				addSubLayers(selectedOverlays, this);
			}
			break;
		default:
			break;
		}
		return selectedOverlays;
	}

	/**
	 * Appends the selected sub-layers, leaving out the topo layer. OSM sub-layers are inserted at
	 * index 0, under everything already listed, and their provider gets negative polygons for the
	 * main-type/sub-type pair with the main layer's zoom range. Other types go on top in list
	 * order. Because each OSM insert goes to index 0, two selected OSM sub-layers end up in
	 * reverse list order.
	 */
	private void addSubLayers(List<TileOverlayOptions> selectedOverlays, MainMapLayer selectedLayer)
	{
		for (int i = 0; i < selectedLayer.getSubLayerCount(); ++i)
		{
			MapLayer subLayer = selectedLayer.getSubLayer(i);
			MapLayerType subLayerType = subLayer.getLayerType();
			if (subLayer.isSelected() && subLayerType != MapLayerType.TOPO_LAYER)
			{
				TileOverlayOptions toOptions = subLayer.createTileOverlayOptions();
				if (subLayerType == MapLayerType.MIRORIX_OSM || subLayerType == MapLayerType.MIRORIX_OSM_WINTER)
				{
					selectedOverlays.add(0, toOptions);
					MirorixTileProvider atp = (MirorixTileProvider) toOptions.getTileProvider();
					atp.setNegativePolygons(MapPolygons.getNegativePolygons(selectedLayer.getLayerType(), subLayerType),
							selectedLayer.getZoomRange());
				}
				else
					selectedOverlays.add(toOptions);
			}
		}
	}

	/**
	 * Returns the first selected sub-layer of the given type, or null when none is selected. This
	 * null decides which summer layout getOverlays builds.
	 */
	private MapLayer getSelectedLayerByType(MapLayerType layerType)
	{
		for (int i = 0; i < getSubLayerCount(); ++i)
		{
			MapLayer subLayer = getSubLayer(i);
			if (subLayer.isSelected() && subLayer.getLayerType() == layerType)
			{
				return subLayer;
			}
		}
		return null;
	}
}
