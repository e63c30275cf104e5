/*
 * Read-only switches for map layers, grouped by the base map named in each method prefix, in
 * summer and winter variants, with overlays named by each suffix, plus activateWinterMap.
 * AppProperties.getMapSettings returns the shared MapLayerSettings instance through this type.
 */
package de.mirorix.application;

public interface IMapLayerSettings {
	public boolean enableOutdoorActiveSummer();
	public boolean enableOutdoorActiveSummer_MTB();
	public boolean enableOutdoorActiveSummer_HikingWays();
	public boolean enableOutdoorActiveSummer_CycleWays();
	public boolean enableOutdoorActiveSummer_Topo();
	public boolean enableOutdoorActiveSummer_OSM();
	public boolean enableOutdoorActiveSummer_SwissTopo();
	public boolean enableOutdoorActiveSummer_Gradient30Degrees();

	public boolean enableOutdoorActiveWinter();
	public boolean enableOutdoorActiveWinter_Skiresorts();
	public boolean enableOutdoorActiveWinter_OSM();
	public boolean enableOutdoorActiveWinter_Gradient30Degrees();

	public boolean enableOSMSummer();
	public boolean enableOSMSummer_CycleWays();
	public boolean enableOSMSummer_ParcBoundaries();

	public boolean enableOSMWinter();

	public boolean enableSwissTopo();
	public boolean enableSwissTopo_ParcBoundaries();
	public boolean enableSwissTopo_OSM();
	public boolean activateWinterMap();
}
