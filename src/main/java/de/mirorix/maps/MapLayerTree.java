/*
 * Holds the ordered list of main map layers and tracks which one, and which of its sublayers, is
 * selected. Every change is reported to one optional listener by index. activateLayer selects at
 * most one main layer and deselects all others. Sublayer changes are only applied when their main
 * layer is the selected one.
 */
package de.mirorix.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for the internally used Map-Layers.
 */
public class MapLayerTree {

    /**
     * Indexes passed here are positions in the tree's main layer list and in that main layer's
     * sublayer list.
     */
    public static interface IMapLayerSelectionListener {
        public void onLayerSelectionChanged(int layerIndex, boolean isSelected);
        public void onSublayerSelectionChanged(int layerIndex, int sublayerIndex, boolean isSelected);
    }

    private List<MainMapLayer> mMapLayers;
    private IMapLayerSelectionListener mListener;

    public MapLayerTree(IMapLayerSelectionListener selectionListener) {
        mMapLayers = new ArrayList<MainMapLayer>();
        mListener = selectionListener;
    }

    public void addLayer(MainMapLayer mainLayer) {
        mMapLayers.add(mainLayer);
    }

    public int getLayerCount() {
        return mMapLayers.size();
    }

    public MainMapLayer getLayer(int index) {
        // Out-of-range indexes, including the -1 that getIndex returns, yield null instead of
        // throwing.
        return (index < 0 || index >= getLayerCount()) ? null : mMapLayers.get(index);
    }

    public MainMapLayer getLayer(MapLayerType layerType) {
        return getLayer(getIndex(layerType));
    }

    /**
     * Returns the first main layer of that type in list order, or -1 when none matches.
     */
    public int getIndex(MapLayerType layerType) {
        MapLayer layer;
        for (int i = 0; i < getLayerCount(); i++) {
            layer = getLayer(i);
            if (layer.getLayerType().equals(layerType)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The listener is called for every main layer, not only those that changed, and an index
     * outside the list deselects all of them; with three layers and index 1 the calls are
     * (0,false), (1,true), (2,false).
     */
    public void activateLayer(int index) {
        boolean isSelected;
        for (int i = 0; i < getLayerCount(); i++) {
            isSelected = (i == index);
            mMapLayers.get(i).setSelected(isSelected);

            if (null != mListener) {
                mListener.onLayerSelectionChanged(i, isSelected);
            }
        }
    }

    /**
     * Does nothing when the main layer is missing or not selected; otherwise it flips the
     * sublayer's current state.
     */
    public void toggleSubLayerSelection(int mainLayerIndex, int subLayerIndex) {
        MainMapLayer mainLayer = getLayer(mainLayerIndex);

        if (null != mainLayer && mainLayer.isSelected()) {
            MapLayer subLayer = mainLayer.getSubLayer(subLayerIndex);
            activateSubLayer(mainLayerIndex, subLayerIndex, !subLayer.isSelected());
        }
    }

    /**
     * Has an effect only while the winter main layer is present and selected, and only for
     * overlays the settings actually added.
     */
    public void activateWinterSublayers() {
        activateSubLayer(MapLayerType.OUTDOORACTIVE_WINTER, MapLayerType.MIRORIX_OSM_WINTER);
        activateSubLayer(MapLayerType.OUTDOORACTIVE_WINTER, MapLayerType.OA_SKIRESORTS_LAYER);
    }

    /**
     * Uses the first sublayer of the requested type and always selects it, never deselects.
     */
    private void activateSubLayer(MapLayerType mainLayer, MapLayerType subLayer) {
        int mainLayerIndex = getIndex(mainLayer);
        MainMapLayer mainMapLayer = getLayer(mainLayerIndex);

        if (null != mainMapLayer && mainMapLayer.isSelected()) {
            for (int i = 0; i < mainMapLayer.getSubLayerCount(); i++) {
                if (mainMapLayer.getSubLayer(i).getLayerType().equals(subLayer)) {
                    activateSubLayer(mainLayerIndex, i, true);
                    break;
                }
            }
        }
    }

    /**
     * The layer itself is updated before the listener is told about the change.
     */
    private void activateSubLayer(int mainLayerIndex, int sublayerIndex, boolean isSelected) {
        getLayer(mainLayerIndex).activateSubLayer(sublayerIndex, isSelected);

        if (null != mListener) {
            mListener.onSublayerSelectionChanged(mainLayerIndex, sublayerIndex, isSelected);
        }
    }
}
