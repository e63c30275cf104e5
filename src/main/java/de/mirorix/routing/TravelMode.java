/*
 * Defines three travel modes, each pairing a localized name resource with a symbol image file
 * name; the RoutingNetwork constants refer to them. getName resolves the string through the
 * application context on each call, so it follows the current locale and needs that context to be
 * ready.
 */
package de.mirorix.routing;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;

public class TravelMode
{
    /**
     * Travel mode definitions.
     */
    public static final TravelMode Hiking   = new TravelMode(R.string.Fussweg,              "symbol_fussgaenger.png");
    /**
     * Uses the same string resource as the Cycling network's hint.
     */
    public static final TravelMode Biking   = new TravelMode(R.string.Radfahren,            "symbol_radfahren.png");
    public static final TravelMode Skiing   = new TravelMode(R.string.Mit_den_Ski,          "symbol_skifahrer.png");

    private int     mTravelModeResourceId;
    private String  mSymbolFilename;

    private TravelMode(int travelModeResourceId, String symbolFilename)
    {
        this.mTravelModeResourceId = travelModeResourceId;
        this.mSymbolFilename = symbolFilename;
    }

    public String getName()
    {
        return MyApplication.getAppContext().getString(this.mTravelModeResourceId);
    }

    public String getSymbolFilename()
    {
        return this.mSymbolFilename;
    }
}
