/*
 * Formats weather values with units in the default locale; precipitation at or below zero shows "-
 * mm", otherwise one decimal, so 2.46 gives "2.5 mm".
 */
package de.mirorix.utils;

import java.util.Locale;

public class WeatherFormat {

    public static final String getTemperature(int temperatureInDegreeCelsius) {
        return String.format(Locale.getDefault(), "%d \u00B0C", temperatureInDegreeCelsius);
    }

    public static final String getPrecipitation(float precipitation) {
        return precipitation <= 0? "- mm" : String.format(Locale.getDefault(), "%.1f mm", precipitation);
    }
}
