/*
 * Enumerates map sources and overlays and gives each a tile URL template, a zoom range and whether
 * tiles are fetched over https. Tile-based types pass a URL part to the three-argument
 * constructor, which chains to the main constructor with encryption off. The Google types use the
 * no-argument constructor, which gives a null URL and zoom 2 to 21. Switch-based methods map each
 * type to a GoogleMap type, a logo drawable, offline saveability and default selection.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.GoogleMap;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.IOfflineSettings;

/**
 * Model class with some static properties for the internally used Map-Layers.
 */
public enum MapLayerType {
    /**
     * Arguments are URL part, minimum zoom and maximum zoom; OA_GRADIENT_DEGREES_LAYER, for
     * example, gets Range(12, 17), and TOPO_LAYER covers only zooms 16 and 17.
     */
    OUTDOORACTIVE_SUMMER("map/MirorixSummer", 10, 17),
    OUTDOORACTIVE_WINTER("map/MirorixWinter", 10, 17),
    MIRORIX_OSM("map/OSMSummer", 3, 17),
    MIRORIX_OSM_WINTER("map/OSMWinter", 3, 17),
    GOOGLE,
    GOOGLE_TERRAIN,
    GOOGLE_SATELLITE,
    SWISSTOPO("ch/topo", 10, 17, /* usesEncryptedTiles */ true),
    OSM_CYCLE_WAYS_LAYER("osm/radwege", 10, 17),
    OA_CYCLE_WAYS_LAYER("map/xRad", 10, 17),
    OA_MTB_LAYER("map/xMTB", 10, 17),
    OA_HIKING_WAYS_LAYER("map/xWandern3", 10, 17),
    OA_GRADIENT_DEGREES_LAYER("map/xGradient", 12, 17),
    OA_SKIRESORTS_LAYER("map/xPiste", 12, 17),
    TOPO_LAYER("mobile/topo", 16, 17),
    PAERKE_LAYER("map/xPaerke", 10, 17);

    public static final long tileSizeInBytes = 35480;

    private String mTileUrl;
    private Range mZoomRange;
    private boolean mUsesEncryptedTiles;

    private MapLayerType(String urlPart, int minZoom, int maxZoom, boolean usesEncryptedTiles) {
        // The scheme depends only on usesEncryptedTiles, so SWISSTOPO is the only https template.
        String proto = usesEncryptedTiles ? "https://" : "http://";
        // The template keeps four %d placeholders for a caller to fill with String.format; a null
        // part, as for the Google types, leaves the URL null.
        mTileUrl = (null == urlPart) ? null : proto + "s%d.outdooractive.com/" + urlPart + "/%d/%d/%d.png";
        mZoomRange = new Range(minZoom, maxZoom);
        mUsesEncryptedTiles = usesEncryptedTiles;
    }

    private MapLayerType(String urlPart, int minZoom, int maxZoom) {
        this(urlPart, minZoom, maxZoom, false);
    }

    private MapLayerType() {
        this(null, 2, 21);
    }

    public Range getZoomRange() {
        return mZoomRange;
    }

    public String getBaseUrl() {
        return mTileUrl;
    }

    /**
     * Tile-based types get MAP_TYPE_NONE, so no Google base tiles are drawn for them.
     */
    public int getGoogleMapType() {
        int type;
        switch (this) {
            case GOOGLE:
                type = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case GOOGLE_SATELLITE:
                type = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case GOOGLE_TERRAIN:
                type = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            default:
                type = GoogleMap.MAP_TYPE_NONE;
        }

        return type;
    }

    /**
     * Overlay types fall to the default and return 0, which Android never assigns as a resource
     * id, so callers can treat 0 as no logo.
     */
    public int getLogoResId() {
        int resourceId;
        switch (this) {
            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
                resourceId = R.drawable.img_logo_openstreetmap;
                break;
            case OUTDOORACTIVE_SUMMER:
            case OUTDOORACTIVE_WINTER:
            case TOPO_LAYER:
                resourceId = R.drawable.img_logo_outdooractive;
                break;
            case SWISSTOPO:
                resourceId = R.drawable.img_logo_swisstopo;
                break;
            case GOOGLE:
            case GOOGLE_SATELLITE:
            case GOOGLE_TERRAIN:
                resourceId = R.drawable.img_logo_google;
                break;
            default:
                resourceId = 0;
        }

        return resourceId;
    }

    public boolean usesEncryptedTiles() {
        return mUsesEncryptedTiles;
    }

    /**
     * offlineSettings is only read for SWISSTOPO; the Google types are never saveable, and every
     * other type, including all overlays, always is.
     */
    public boolean isSaveable(IOfflineSettings offlineSettings) {
        boolean saveable;
        switch (this) {
            case SWISSTOPO:
                saveable = offlineSettings.swissTopoSavingEnabled();
                break;
            case GOOGLE:
            case GOOGLE_SATELLITE:
            case GOOGLE_TERRAIN:
                saveable = false;
                break;
            default:
                saveable = true;
        }

        return saveable;
    }

    /**
     * Only MIRORIX_OSM, MIRORIX_OSM_WINTER and PAERKE_LAYER return true.
     */
    public boolean isSelectedPerDefault() {
        boolean resource;
        switch (this) {
            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
            case PAERKE_LAYER:
                resource = true;
                break;
            default:
                resource = false;
        }

        return resource;
    }
}
