/*
 * Defines a fixed set of routing network constants, each bundling a router network name, a
 * configuration key, a default speed, a hint string resource, a grey and a white icon resource,
 * and a TravelMode. getSelectedNetworks reads a comma-separated string resource once, keeps the
 * constants whose configuration key appears in it and caches that list for the rest of the
 * process. getNetworkByName maps a configuration key back to a constant. Both lookups fall back to
 * Outdoor, so callers never get an empty list or a null network. Hint text and the grey icon are
 * resolved through the application context only when asked for.
 */
package de.mirorix.routing;

import android.graphics.drawable.Drawable;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoutingNetwork
{
    /**
     * Routing Network definitions.
     */
    public static final RoutingNetwork Outdoor                = new RoutingNetwork("hikingTourTrail", "Outdoor",                  4, R.string.Wandern,                           R.drawable.icon_wandern_grey,   R.drawable.icon_wandern_white,    TravelMode.Hiking);
    /**
     * Cycling and Racingbike share the router name "cycling" and differ only in configuration key,
     * speed (15 vs 20), texts and icons; configuration keys, not router names, are what tell
     * constants apart.
     */
    public static final RoutingNetwork Cycling                = new RoutingNetwork("cycling",            "Cycling",               15, R.string.Radfahren,                        R.drawable.icon_rad_grey,       R.drawable.icon_rad_white,        TravelMode.Biking);
    public static final RoutingNetwork LongDistanceCycling    = new RoutingNetwork("longDistanceCyclingTrack", "LongDistanceCycling", 15, R.string.Fernradwege,                     R.drawable.icon_fernrad_grey,   R.drawable.icon_fernrad_white,    TravelMode.Biking);
    /**
     * MTB and Transalp likewise share the router name "transalpMountainbiking".
     */
    public static final RoutingNetwork MTB                    = new RoutingNetwork("transalpMountainbiking", "MTB",               12, R.string.Mountainbike,                     R.drawable.icon_mountainbike_grey, R.drawable.icon_mountainbike_white, TravelMode.Biking);
    public static final RoutingNetwork Racingbike             = new RoutingNetwork("cycling",            "RacingBike",            20, R.string.Rennrad,                         R.drawable.icon_rennrad_grey,   R.drawable.icon_rennrad_white,    TravelMode.Biking);
    public static final RoutingNetwork Transalp               = new RoutingNetwork("transalpMountainbiking", "Transalp",          11, R.string.Mountainbike_Transalp,       R.drawable.icon_mtb_transalp_grey, R.drawable.icon_mtb_transalp_white, TravelMode.Biking);
    /**
     * The configuration key here is "Skiing", not the constant's name, so configuration strings
     * and getNetworkByName must use "Skiing".
     */
    public static final RoutingNetwork LiftsAndPists          = new RoutingNetwork("ski",                "Skiing",                15, R.string.Skifahren,                        R.drawable.icon_skifahrer_grey, R.drawable.icon_skifahrer_white,  TravelMode.Skiing);

    /**
     * The order of this array decides the order of getSelectedNetworks' result, and only networks
     * listed here can be found by either lookup.
     */
    private static final RoutingNetwork AvailableNetworks[] = { Outdoor, Cycling, LongDistanceCycling, MTB, Racingbike, Transalp, LiftsAndPists };
    /**
     * Built on the first call to getSelectedNetworks and never rebuilt afterwards.
     */
    private static List<RoutingNetwork> SelectedNetworks = null;

    private String      mName;
    private String      mConfigName;
    private int         mSpeed;
    private int         mHintResourceId;
    private int         mGreyIconResourceId;
    private int         mWhiteIconResourceId;
    private TravelMode  mTravelMode;

    private RoutingNetwork(String name,
                           String configName,
                           int speed,
                           int hintResourceId,
                           int greyIconResourceId,
                           int whiteIconResourceId,
                           TravelMode travelMode)
    {
        this.mName = name;
        this.mConfigName = configName;
        this.mSpeed = speed;
        this.mHintResourceId = hintResourceId;
        this.mGreyIconResourceId = greyIconResourceId;
        this.mWhiteIconResourceId = whiteIconResourceId;
        this.mTravelMode = travelMode;
    }

    /**
     * Returns the selected routing networks.
     * The selection is configurable in the application configuration.
     * <p>
     * If there is not selection or no valid configuration present then a
     * default Outdoor selection will be returned.
     * <p>
     * <font color=red>Note</font>: must not be called before MyApplication.getAppContext() is fully initialized.
     *
     * @return the configured routing networks
     */
    public static List<RoutingNetwork> getSelectedNetworks()
    {
        // Only the first call reads the resource; later calls return the same list object, so
        // callers that change it change it for everyone.
        if (SelectedNetworks == null)
        {
            String selectedNetworksString = MyApplication.getAppContext().getString(R.string.tour_planner_network_selectors);
            // The split does no trimming, so "Outdoor, Cycling" yields " Cycling", which matches
            // no key and is dropped.
            ArrayList<String> selectedNetworksList = new ArrayList<String>(Arrays.asList(selectedNetworksString.split(",")));
            SelectedNetworks = new ArrayList<RoutingNetwork>();

            // Walking the array rather than the configured keys drops duplicates and unknown keys
            // and fixes the order: "MTB,Cycling,MTB" gives [Cycling, MTB].
            for (RoutingNetwork network : AvailableNetworks)
            {
                if (selectedNetworksList.contains(network.getConfigName()))
                {
                    SelectedNetworks.add(network);
                }
            }

            // No configured key matched, so Outdoor is used as the only network.
            if (SelectedNetworks.size() == 0)
            {
                SelectedNetworks.add(Outdoor);
            }
        }

        return SelectedNetworks;
    }

    /**
     * Exact, case-sensitive match on the configuration key; an unknown name or null matches
     * nothing and yields Outdoor rather than null.
     */
    public static RoutingNetwork getNetworkByName(final String networkName)
    {
        for (RoutingNetwork network : AvailableNetworks)
        {
            if (network.getConfigName().equals(networkName))
            {
                return network;
            }
        }

        return Outdoor;
    }

    public String getName()
    {
        return this.mName;
    }

    public String getConfigName()
    {
        return this.mConfigName;
    }

    public int getSpeed()
    {
        return this.mSpeed;
    }

    /**
     * Looked up on every call, so the text follows the current locale; requires the application
     * context to be available.
     */
    public String getHint()
    {
        return MyApplication.getAppContext().getString(this.mHintResourceId);
    }

    public Drawable getGreyIcon()
    {
        return MyApplication.getAppContext().getResources().getDrawable(this.mGreyIconResourceId);
    }

    /**
     * Unlike the grey icon, the white icon is handed out as a resource id for the caller to
     * resolve.
     */
    public int getWhiteIconResourceId()
    {
        return this.mWhiteIconResourceId;
    }

    public TravelMode getTravelMode()
    {
        return this.mTravelMode;
    }
}
