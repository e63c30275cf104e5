/*
 * Front light modes. readPref returns OFF without reading the given preferences.
 */
package de.mirorix.qrcode;

import android.content.SharedPreferences;

public enum FrontLightMode {
    ON,
    AUTO,
    OFF;

    public static FrontLightMode readPref(SharedPreferences sharedPrefs) {
        return FrontLightMode.OFF;
    }
}
