/*
 * Keeps a single process-wide instance that holds the map layer tree. It persists which main layer
 * and which sub-layers are selected in private SharedPreferences. The tree reports selection
 * changes through the listener methods, which write the active index and one boolean per
 * sub-layer. init restores those values when the instance is first created. Callers use the
 * container to switch layers and to collect layers for saving maps or content offline, with each
 * returned layer's tile provider database refreshed first.
 */
package de.mirorix.maps;

import android.content.Context;
import android.content.SharedPreferences;

import de.mirorix.application.AppProperties;
import de.mirorix.application.IMapLayerSettings;
import de.mirorix.application.IOfflineSettings;
import de.mirorix.utils.SeasonalUtils;

import java.util.ArrayList;
import java.util.List;

public class MapLayerContainer implements MapLayerTree.IMapLayerSelectionListener
{
	private static final String SHARED_PREFERENCES_KEY = "MapLayerContainerPersistent";
	private static final String PREF_KEY_ACTIVE_LAYER = "ActiveLayer";
	/**
	 * Created lazily on the first instance call using the context passed then. Later calls return
	 * the same object and ignore their context.
	 */
	private static MapLayerContainer unique = null;
	public static MapLayerContainer instance(Context context)
	{
		if (unique == null)
			unique = new MapLayerContainer(context);
		return unique;
	}
	private SharedPreferences mSharedPreferences;
	private MapLayerTree mLayerTree;
	private IOfflineSettings mOfflineSettings;
	private IMapLayerSettings mMapLayerSettings;

	private MapLayerContainer(Context context)
	{
		mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		mOfflineSettings = AppProperties.getOfflineSettings();
		mMapLayerSettings = AppProperties.getMapSettings();
		// init has to run after the tree is built, because it reads layer and sub-layer counts
		// from it.
		mLayerTree = MapLayerFactory.createMapLayerTree(context, mMapLayerSettings, this);
		init();
	}

	public int getLayerCount()
	{
		return mLayerTree.getLayerCount();
	}

	public MainMapLayer getLayer(int position)
	{
		return mLayerTree.getLayer(position);
	}

	/**
	 * The stored index defaults to 0 when nothing has been saved, and it is not range-checked
	 * here.
	 */
	public MainMapLayer getSelectedLayer()
	{
		int selectedLayerIndex = mSharedPreferences.getInt(PREF_KEY_ACTIVE_LAYER, 0);
		return mLayerTree.getLayer(selectedLayerIndex);
	}

	public boolean selectedLayerIsSaveable()
	{
		return getSelectedLayer().isSaveable(mOfflineSettings);
	}

	/**
	 * Returns a copy of the selected layer's saveable set. It is empty when the selected main
	 * layer is not saveable.
	 */
	public List<MapLayer> getLayersForMapSaving()
	{
		List<MapLayer> result = new ArrayList<MapLayer>(getSelectedLayer().getSaveableLayers(mOfflineSettings));

		refreshTileProviders(result);

		return result;
	}

	/**
	 * Falls back to the default layer when the selected one is not saveable, then adds that
	 * layer's saveable set.
	 */
	public List<MapLayer> getLayersForContentSaving()
	{
		List<MapLayer> result = new ArrayList<MapLayer>();
		MainMapLayer selectedLayer = getSelectedLayer();

		if (!selectedLayer.isSaveable(mOfflineSettings))
			selectedLayer = getDefaultSelectedLayer();
		result.addAll(selectedLayer.getSaveableLayers(mOfflineSettings));

		// In dual download mode the other of the pair is added too. If Swisstopo is selected, the
		// default layer's set is added. Otherwise Swisstopo's set is added, but only if the tree
		// contains a Swisstopo layer.
		if (mOfflineSettings.swissTopoDualDownloadMode())
		{
			if (selectedLayer.getLayerType() == MapLayerType.SWISSTOPO)
			{
				result.addAll(getDefaultSelectedLayer().getSaveableLayers(mOfflineSettings));
			}
			else
			{
				MainMapLayer swissTopo = mLayerTree.getLayer(MapLayerType.SWISSTOPO);
				if (swissTopo != null)
					result.addAll(swissTopo.getSaveableLayers(mOfflineSettings));
			}
		}

		refreshTileProviders(result);

		return result;
	}

	/**
	 * Selects the first main layer with the given type and returns silently when there is none.
	 */
	public void tryApplyLayerSelection(MapLayerType mainLayerType, MapLayerType... subLayerTypes)
	{
		int parentLayerIndex = -1;
		for (int i = 0; i < getLayerCount(); i++)
		{
			if (getLayer(i).getLayerType() == mainLayerType)
			{
				parentLayerIndex = i;
				break;
			}
		}
		if (parentLayerIndex == -1)
			return;

		setLayerSelected(parentLayerIndex);

		// For each requested sub-type, the first matching sub-layer that is still off gets
		// toggled. Skipping sub-layers that are already selected keeps the toggle from switching
		// them off.
		if (subLayerTypes != null && subLayerTypes.length > 0)
		{
			MainMapLayer parentLayer = getLayer(parentLayerIndex);
			for (int i = 0; i < subLayerTypes.length; i++)
			{
				for (int j = 0; j < parentLayer.getSubLayerCount(); j++)
				{
					MapLayer subLayer = parentLayer.getSubLayer(j);
					if (subLayer.getLayerType() == subLayerTypes[i] && !subLayer.isSelected())
					{
						setSubLayerSelected(parentLayerIndex, j);
						break;
					}
				}
			}
		}
	}

	public void setLayerSelected(int index)
	{
		mLayerTree.activateLayer(index);
	}

	public void setSubLayerSelected(int parentLayerIndex, int subLayerIndex)
	{
		mLayerTree.toggleSubLayerSelection(parentLayerIndex, subLayerIndex);
	}

	/**
	 * The winter layer wins when the winter map setting is on and the tree has one. Otherwise the
	 * seasonal layer is used, then index 0 as the last fallback.
	 */
	private MainMapLayer getDefaultSelectedLayer()
	{
		MainMapLayer result = null;
		if (mMapLayerSettings.activateWinterMap())
		{
			result = mLayerTree.getLayer(MapLayerType.OUTDOORACTIVE_WINTER);
			if (result != null)
				return result;
		}
		int selectedIndex = getSeasonalLayerIndex();
		if (selectedIndex == -1)
			selectedIndex = 0;
		return getLayer(selectedIndex);
	}

	/**
	 * Returns -1 when the seasonal background is disabled. The result of getIndex is passed
	 * through unchanged, and callers treat -1 as no layer found.
	 */
	private int getSeasonalLayerIndex()
	{
		if (!AppProperties.seasonalBackgroundImage())
			return -1;
		else
		{
			MapLayerType seasonalLayerType = SeasonalUtils.isSummer() ? MapLayerType.OUTDOORACTIVE_SUMMER : MapLayerType.OUTDOORACTIVE_WINTER;
			return mLayerTree.getIndex(seasonalLayerType);
		}
	}

	@Override
	public void onLayerSelectionChanged(int position, boolean selected)
	{
		// Only a selection is persisted. A deselection leaves the stored active index as it was.
		if (selected)
		{
			mSharedPreferences.edit().putInt(PREF_KEY_ACTIVE_LAYER, position).commit();
		}
	}

	@Override
	public void onSublayerSelectionChanged(int layerPosition, int subLayerPosition, boolean selected)
	{
		// Every sub-layer change, on or off, is written under its position-based key.
		String preferenceKey = getSubLayerPreferenceKey(layerPosition, subLayerPosition);
		mSharedPreferences.edit().putBoolean(preferenceKey, selected).commit();
	}

	/**
	 * Each sub-layer takes its saved boolean, or its type's default when no value is stored under
	 * its key.
	 */
	private void init()
	{
		setActiveLayer();
		for (int i = 0; i < mLayerTree.getLayerCount(); i++)
		{
			MainMapLayer parent = mLayerTree.getLayer(i);
			for (int j = 0; j < parent.getSubLayerCount(); j++)
			{
				MapLayer sub = parent.getSubLayer(j);
				String preferenceKey = getSubLayerPreferenceKey(i, j);
				boolean isSelected = mSharedPreferences.getBoolean(preferenceKey, sub.isSelectedPerDefault());
				sub.setSelected(isSelected);
			}
		}

	}

	/**
	 * A default of -1 marks that nothing has been saved. The order is: the saved index if it is in
	 * range, else the winter layer with its winter sub-layers when that setting is on and the
	 * layer exists, else index 0.
	 */
	private void setActiveLayer()
	{
		int activeLayer = mSharedPreferences.getInt(PREF_KEY_ACTIVE_LAYER, -1);
		if (activeLayer > -1 && activeLayer < getLayerCount())
		{
			setLayerSelected(activeLayer);
		}
		else if (mMapLayerSettings.activateWinterMap())
		{
			int winterPosition = mLayerTree.getIndex(MapLayerType.OUTDOORACTIVE_WINTER);
			if (winterPosition != -1)
			{
				setLayerSelected(winterPosition);
				mLayerTree.activateWinterSublayers();
			}
		}
		else
		{
			setLayerSelected(0);
		}
		// When seasonal backgrounds are enabled, the seasonal layer is selected after the choice
		// above and so takes its place, again with winter sub-layers activated.
		int seasonalLayerIndex = getSeasonalLayerIndex();
		if (seasonalLayerIndex != -1)
		{
			setLayerSelected(seasonalLayerIndex);
			mLayerTree.activateWinterSublayers();
		}
	}

	/**
	 * The key is the concatenation of both decimal indexes, so parent 1 with sub-layer 2 gives
	 * "12".
	 */
	private String getSubLayerPreferenceKey(int i, int j)
	{
		return Integer.toString(i).concat(Integer.toString(j));
	}

	/**
	 * Refreshes each layer provider's database before the list is handed to the caller.
	 */
	private static void refreshTileProviders(List<MapLayer> layers)
	{
		for (MapLayer mapLayer : layers)
		{
			mapLayer.getTileProvider().refreshDatabase();
		}
	}
}
