/*
 * Builds the layer tree that the map's layer picker works from. createMapLayerTree reads flags
 * from IMapLayerSettings in a fixed order. For each enabled base map it creates a MainMapLayer,
 * attaches that map's enabled MapLayer overlays and appends it to one MapLayerTree. It then
 * appends three Google base maps unconditionally. Labels and descriptions come from string
 * resources through the given Context, and the selection listener is handed to the tree, which
 * reports selection changes by position, so the order of the blocks below fixes every index.
 */
package de.mirorix.maps;

import android.content.Context;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.IMapLayerSettings;

/**
 * Factory to create a MapLayerTree depending on the desired MapLayerSetting
 */
public final class MapLayerFactory {

    /**
     * Returns a new tree on every call. Main layers are appended in block order, so their indexes
     * shift with the settings: with only the winter map and the OpenStreetMap summer map enabled,
     * winter is index 0, OpenStreetMap summer index 1 and the Google maps 2, 3 and 4. This method
     * calls no selection method; choosing a layer is left to MapLayerTree.activateLayer.
     */
    public static MapLayerTree createMapLayerTree(Context context, IMapLayerSettings mapLayerSettings, MapLayerTree.IMapLayerSelectionListener selectionListener) {
        MapLayerTree rootTree = new MapLayerTree(selectionListener);
        // Both variables are reused by every block, but each block assigns a new instance before
        // adding it, so no layer object is shared between main layers.
        MainMapLayer mainLayer;
        MapLayer subLayer;


        // The sub-flags are only read inside this block, so a disabled main map also drops all its
        // overlays. Overlays are attached in the order of the checks below, which sets their
        // sublayer indexes: with only hiking ways and topo enabled, hiking ways is sublayer 0 and
        // topo sublayer 1.
        if (mapLayerSettings.enableOutdoorActiveSummer()) {
            mainLayer = new MainMapLayer(
                    context.getResources().getString(R.string.outdooractive_Sommer),
                    context.getResources().getString(R.string.Grundkarte),
                    MapLayerType.OUTDOORACTIVE_SUMMER);

            if (mapLayerSettings.enableOutdoorActiveSummer_OSM()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.OpenStreetMap),
                        context.getResources().getString(R.string.Zusaetzliche_OpenStreetMap_Ebene),
                        MapLayerType.MIRORIX_OSM));
                mainLayer.addLayer(subLayer);
            }

            if (mapLayerSettings.enableOutdoorActiveSummer_HikingWays()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.Wanderwegenetz),
                        context.getResources().getString(R.string.Zusaetzliche_Wanderwege_Ebene),
                        MapLayerType.OA_HIKING_WAYS_LAYER));
                mainLayer.addLayer(subLayer);
            }

            if (mapLayerSettings.enableOutdoorActiveSummer_CycleWays()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.Radwegenetz),
                        context.getResources().getString(R.string.Zusaetzliche_Radwege_Ebene),
                        MapLayerType.OA_CYCLE_WAYS_LAYER));
                mainLayer.addLayer(subLayer);
            }

            if (mapLayerSettings.enableOutdoorActiveSummer_MTB()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.Mountainbike),
                        context.getResources().getString(R.string.Zusaetzliche_MTB_Ebene),
                        MapLayerType.OA_MTB_LAYER));
                mainLayer.addLayer(subLayer);
            }

            if (mapLayerSettings.enableOutdoorActiveSummer_Topo()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.outdooractive_Topokarte),
                        context.getResources().getString(R.string.Zusaetzliche_Topo_Ebene),
                        MapLayerType.TOPO_LAYER));
                mainLayer.addLayer(subLayer);
            }

            // This overlay's type has a minimum zoom of 12 in MapLayerType, higher than the 10
            // used by most other overlays added here.
            if (mapLayerSettings.enableOutdoorActiveSummer_Gradient30Degrees()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.Hangneigung___30_),
                        context.getResources().getString(R.string.Zusaetzliche_Hangneigungsebene),
                        MapLayerType.OA_GRADIENT_DEGREES_LAYER));
                mainLayer.addLayer(subLayer);
            }

            // The main layer is appended even when none of its overlay flags is set, in which case
            // it has no sublayers.
            rootTree.addLayer(mainLayer);
        }

        // Winter reuses OA_GRADIENT_DEGREES_LAYER but uses MIRORIX_OSM_WINTER rather than
        // MIRORIX_OSM for its OpenStreetMap overlay.
        if (mapLayerSettings.enableOutdoorActiveWinter()) {
            mainLayer = new MainMapLayer(
                    context.getResources().getString(R.string.outdooractive_Winter),
                    context.getResources().getString(R.string.Grundkarte),
                    MapLayerType.OUTDOORACTIVE_WINTER);

            if (mapLayerSettings.enableOutdoorActiveWinter_OSM()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.OpenStreetMap),
                        context.getResources().getString(R.string.Zusaetzliche_OpenStreetMap_Ebene),
                        MapLayerType.MIRORIX_OSM_WINTER));
                mainLayer.addLayer(subLayer);
            }

            if (mapLayerSettings.enableOutdoorActiveWinter_Gradient30Degrees()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.Hangneigung___30_),
                        context.getResources().getString(R.string.Zusaetzliche_Hangneigungsebene),
                        MapLayerType.OA_GRADIENT_DEGREES_LAYER));
                mainLayer.addLayer(subLayer);
            }

            // This overlay and the MIRORIX_OSM_WINTER overlay above are the two sublayers that
            // MapLayerTree.activateWinterSublayers looks up by type and switches on.
            if (mapLayerSettings.enableOutdoorActiveWinter_Skiresorts()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.Wintersport),
                        context.getResources().getString(R.string.Zusaetzliche_Ebene_mit_Liften_und_Pisten),
                        MapLayerType.OA_SKIRESORTS_LAYER));
                mainLayer.addLayer(subLayer);
            }

            rootTree.addLayer(mainLayer);
        }

        // MIRORIX_OSM is both this main layer's type and a sublayer type under other maps;
        // getIndex on the tree only searches main layers, so it finds this one.
        if (mapLayerSettings.enableOSMSummer()) {
            mainLayer = new MainMapLayer(
                    context.getResources().getString(R.string.OpenStreetMap_Sommer),
                    context.getResources().getString(R.string.Grundkarte),
                    MapLayerType.MIRORIX_OSM);

            // The OpenStreetMap summer map uses OSM_CYCLE_WAYS_LAYER for cycle ways, a different
            // type and URL from the OA_CYCLE_WAYS_LAYER used under the summer map above.
            if (mapLayerSettings.enableOSMSummer_CycleWays()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.Radwegenetz),
                        context.getResources().getString(R.string.Zusaetzliche_Radwege_Ebene),
                        MapLayerType.OSM_CYCLE_WAYS_LAYER));
                mainLayer.addLayer(subLayer);
            }

            // PAERKE_LAYER is one of the types MapLayerType.isSelectedPerDefault reports as
            // selected by default.
            if (mapLayerSettings.enableOSMSummer_ParcBoundaries()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.Parkgrenzen),
                        context.getResources().getString(R.string.Zusaetzliche_Parkgrenzen_Ebene),
                        MapLayerType.PAERKE_LAYER));
                mainLayer.addLayer(subLayer);
            }

            rootTree.addLayer(mainLayer);
        }

        if (mapLayerSettings.enableOSMWinter()) {
            // This base map has no overlay flags and is always added without sublayers when
            // enabled. Its type MIRORIX_OSM_WINTER also serves as the winter map's overlay type,
            // and getIndex finds this main layer for it.
            mainLayer = new MainMapLayer(
                    context.getResources().getString(R.string.OpenStreetMap_Winter),
                    context.getResources().getString(R.string.Grundkarte),
                    MapLayerType.MIRORIX_OSM_WINTER);

                rootTree.addLayer(mainLayer);
        }

        if (mapLayerSettings.enableSwissTopo()) {
            // SWISSTOPO is the only type built with usesEncryptedTiles set, so its tile URL uses
            // https, and its offline saveability depends on IOfflineSettings.
            mainLayer = new MainMapLayer(
                    context.getResources().getString(R.string.SwissTopo),
                    context.getResources().getString(R.string.Grundkarte),
                    MapLayerType.SWISSTOPO);

            if (mapLayerSettings.enableSwissTopo_OSM()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.OpenStreetMap),
                        context.getResources().getString(R.string.Zusaetzliche_OpenStreetMap_Ebene),
                        MapLayerType.MIRORIX_OSM));
                mainLayer.addLayer(subLayer);
            }

            if (mapLayerSettings.enableSwissTopo_ParcBoundaries()) {
                subLayer = (new MapLayer(
                        context.getResources().getString(R.string.Parkgrenzen),
                        context.getResources().getString(R.string.Zusaetzliche_Parkgrenzen_Ebene),
                        MapLayerType.PAERKE_LAYER));
                mainLayer.addLayer(subLayer);
            }

            rootTree.addLayer(mainLayer);
        }

        // The three Google base maps are always appended last, in the order normal, satellite,
        // terrain, so every tree has at least three main layers and terrain is always at
        // getLayerCount() - 1. These types carry no tile URL and map to GoogleMap types through
        // getGoogleMapType.
        rootTree.addLayer(
                new MainMapLayer(
                        context.getResources().getString(R.string.Google_Maps),
                        context.getResources().getString(R.string.Grundkarte),
                        MapLayerType.GOOGLE));
        rootTree.addLayer(
                new MainMapLayer(
                        context.getResources().getString(R.string.Google_Satellit),
                        context.getResources().getString(R.string.Grundkarte),
                        MapLayerType.GOOGLE_SATELLITE));
        rootTree.addLayer(
                new MainMapLayer(
                        context.getResources().getString(R.string.Google_Gelaende),
                        context.getResources().getString(R.string.Grundkarte),
                        MapLayerType.GOOGLE_TERRAIN));

        return rootTree;
    }
}
