/*
 * Checks MapLayerFactory and MapLayerContainer. It covers which main and sub layers a set of
 * IMapLayerSettings switches produces and in what order, and how the container picks the season's
 * layer, saves a changed choice in shared preferences and toggles sub layers. It also covers how
 * the winter layer stacks its tile overlays. Settings are faked with a dynamic proxy, so a test
 * only lists switch names, and the tree helper turns the built tree into strings for a single
 * equality check.
 */
package de.mirorix.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.TileOverlayOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.application.IMapLayerSettings;
import de.mirorix.application.MapLayerSettings;
import de.mirorix.start.AppTestRunner;
import de.mirorix.utils.SeasonalUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The rules of the map's layers: which layers the settings give, which one is chosen, and how its overlays stack. */
@RunWith(AppTestRunner.class)
public class MapLayersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Settings with just these switches on (the names of IMapLayerSettings' methods). */
	private static IMapLayerSettings switchedOn(String... names) {
		// Set.of throws on duplicate names, so each switch may be given only once.
		Set<String> on = Set.of(names);
		// Every method call answers whether its name is in the set; this works only for
		// IMapLayerSettings methods whose return type takes a Boolean.
		return (IMapLayerSettings) Proxy.newProxyInstance(IMapLayerSettings.class.getClassLoader(),
				new Class<?>[] { IMapLayerSettings.class }, (proxy, method, args) -> on.contains(method.getName()));
	}

	/** The tree as main layer types, each with its sub layer types in brackets. */
	private List<String> tree(IMapLayerSettings settings) {
		MapLayerTree tree = MapLayerFactory.createMapLayerTree(context, settings, null);
		List<String> layers = new ArrayList<>();
		for (int i = 0; i < tree.getLayerCount(); i++) {
			List<String> subLayers = new ArrayList<>();
			for (int j = 0; j < tree.getLayer(i).getSubLayerCount(); j++) {
				subLayers.add(tree.getLayer(i).getSubLayer(j).getLayerType().name());
			}
			// The sub layer list prints in brackets, giving entries such as SWISSTOPO[MIRORIX_OSM,
			// PAERKE_LAYER].
			layers.add(tree.getLayer(i).getLayerType().name() + subLayers);
		}
		return layers;
	}

	@Test
	public void settingsGiveTheirLayersAndSubLayersInAFixedOrder() {
		// With no switch on, only the three GOOGLE types remain, and in every case shown they come
		// last.
		assertEquals(List.of("GOOGLE[]", "GOOGLE_SATELLITE[]", "GOOGLE_TERRAIN[]"), tree(switchedOn()));
		// a sub layer comes only with its main layer
		assertEquals(List.of("MIRORIX_OSM_WINTER[]", "SWISSTOPO[MIRORIX_OSM, PAERKE_LAYER]", "GOOGLE[]", "GOOGLE_SATELLITE[]", "GOOGLE_TERRAIN[]"),
				tree(switchedOn("enableOutdoorActiveSummer_Topo", "enableSwissTopo_ParcBoundaries", "enableSwissTopo",
						"enableOSMWinter", "enableSwissTopo_OSM")));
		// the app's own settings
		MapLayerSettings settings = new MapLayerSettings();
		// The app's own settings give seven main layers. The container tests select them by these
		// indexes: 1 is the winter map, 2 is MIRORIX_OSM and 4 is GOOGLE.
		assertEquals(List.of(
				"OUTDOORACTIVE_SUMMER[MIRORIX_OSM, OA_HIKING_WAYS_LAYER, OA_CYCLE_WAYS_LAYER, OA_MTB_LAYER, TOPO_LAYER, OA_GRADIENT_DEGREES_LAYER]",
				"OUTDOORACTIVE_WINTER[MIRORIX_OSM_WINTER, OA_GRADIENT_DEGREES_LAYER, OA_SKIRESORTS_LAYER]",
				"MIRORIX_OSM[OSM_CYCLE_WAYS_LAYER, PAERKE_LAYER]", "MIRORIX_OSM_WINTER[]",
				"GOOGLE[]", "GOOGLE_SATELLITE[]", "GOOGLE_TERRAIN[]"), tree(settings));
		assertTrue(settings.activateWinterMap());
	}

	@Test
	public void theSeasonsMapIsChosenAndTheUsersChoiceKeptAndSaved() {
		MapLayerContainer container = MapLayerContainer.instance(context);
		MainMapLayer seasonal = container.getSelectedLayer();
		// The starting choice follows SeasonalUtils.isSummer, so the expected type is worked out
		// the same way instead of being fixed.
		assertEquals(SeasonalUtils.isSummer() ? MapLayerType.OUTDOORACTIVE_SUMMER : MapLayerType.OUTDOORACTIVE_WINTER, seasonal.getLayerType());
		assertTrue(container.selectedLayerIsSaveable());

		container.setLayerSelected(2);
		assertEquals(MapLayerType.MIRORIX_OSM, container.getSelectedLayer().getLayerType());
		// The choice is written at once under ActiveLayer in the MapLayerContainerPersistent
		// preferences.
		assertEquals(2, context.getSharedPreferences("MapLayerContainerPersistent", Context.MODE_PRIVATE).getInt("ActiveLayer", -1));
		// a sub layer is switched on and off again
		MainMapLayer osm = container.getSelectedLayer();
		assertFalse(osm.getSubLayer(0).isSelected());
		container.setSubLayerSelected(2, 0);
		assertTrue(osm.getSubLayer(0).isSelected());
		// Selecting the same sub layer a second time switches it off again.
		container.setSubLayerSelected(2, 0);
		assertFalse(osm.getSubLayer(0).isSelected());

		// a Google map is not saved: saving contents takes the winter map (the settings activate it) and its layers instead
		container.setLayerSelected(4);
		assertEquals(MapLayerType.GOOGLE, container.getSelectedLayer().getLayerType());
		assertFalse(container.selectedLayerIsSaveable());
		List<MapLayer> saved = container.getLayersForContentSaving();
		MainMapLayer winter = container.getLayer(1);
		assertEquals(MapLayerType.OUTDOORACTIVE_WINTER, winter.getLayerType());
		// GOOGLE is not saveable, so content saving falls back to the winter main layer at index
		// 1, followed by all three of its sub layers in order.
		assertEquals(List.of(winter, winter.getSubLayer(0), winter.getSubLayer(1), winter.getSubLayer(2)), saved);
	}

	@Test
	public void theWinterMapsOverlaysStackOpenStreetMapBeneathOutsideTheMapsOwnArea() {
		MapLayerContainer container = MapLayerContainer.instance(context);
		// Asks for the winter layer with two of its three sub layers; the middle one stays off.
		container.tryApplyLayerSelection(MapLayerType.OUTDOORACTIVE_WINTER, MapLayerType.MIRORIX_OSM_WINTER, MapLayerType.OA_SKIRESORTS_LAYER);
		MainMapLayer winter = container.getSelectedLayer();
		assertEquals(MapLayerType.OUTDOORACTIVE_WINTER, winter.getLayerType());
		MapLayer osm = winter.getSubLayer(0);
		MapLayer skiResorts = winter.getSubLayer(2);
		assertFalse(winter.getSubLayer(1).isSelected());

		// The overlays are ordered OSM sub layer, winter layer, ski resorts, so the OSM tiles lie
		// beneath the main map and the ski resorts on top.
		List<TileOverlayOptions> overlays = winter.getOverlays();
		assertEquals(3, overlays.size());
		assertSame(osm.getTileProvider(), overlays.get(0).getTileProvider());
		assertSame(winter.getTileProvider(), overlays.get(1).getTileProvider());
		assertSame(skiResorts.getTileProvider(), overlays.get(2).getTileProvider());
		// OpenStreetMap tiles where the winter map has its own data only when zoomed out of its levels
		assertFalse(osm.canServeTile(2177, 1436, 12));
		assertTrue(osm.canServeTile(2173, 1466, 12));
		assertTrue(osm.canServeTile(136, 89, 8));
		// the layered zoom levels reach down to OpenStreetMap's
		assertEquals(3, winter.getZoomRangeLayered().getMinimum());
		assertEquals(17, winter.getZoomRangeLayered().getMaximum());
	}
}
