/*
 * Formats lengths given in metres as a value and a unit, switching to kilometres from 1000 m, and
 * measures the distance between two Android locations for display. Also holds millisecond and
 * second constants for common time spans.
 */
package de.mirorix.utils;

import android.location.Location;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;

import java.util.Locale;

/**
 * Methods to calculate distances and format length values as strings with units
 */
public final class UnitUtils {
    /**
     * 24 h × 60 min × 60 s × 1000 ms; the other spans are derived from this value.
     */
    public static final long ONE_DAY_MILLIS = 86400000;
    public static final long HALF_DAY_MILLIS = ONE_DAY_MILLIS / 2;
    public static final long ONE_HOUR_MILLIS = ONE_DAY_MILLIS / 24;
    public static final long ONE_MINUTE_MILLIS = ONE_HOUR_MILLIS / 60;
    public static final long ONE_MINUTE_SECONDS = 60;
    public static final long ONE_WEEK_MILLIS = ONE_DAY_MILLIS * 7;

    public interface IValueWithUnit {
        String getValue();

        String getUnit();

        String getValueWithUnit();

        boolean hasValue();
    }

    private static class LengthValue implements IValueWithUnit {
        private String value;
        private String unit;
        private boolean hasValue;

        public LengthValue(double lengthInMeters) {
            // Kilometres keep one decimal: 1549 m becomes round(15.49) = 15, then 1.5, shown as
            // "1.5 km"; 2000 m shows "2.0 km".
            if (lengthInMeters >= 1000) {
                value = Double.toString(Math.round(lengthInMeters / 100) / 10.0);
                unit = "km";
                hasValue = true;
            } else {
                // Below 1000 m the value is rounded to whole metres and counts as present only
                // when above zero, so 0.4 m gives "0" with hasValue false, and 999.6 m gives "1000
                // m".
                int inMeters = (int) Math.round(lengthInMeters);
                hasValue = inMeters > 0;
                value = Integer.toString(inMeters);
                unit = "m";
            }
        }

        @Override
        public boolean hasValue() {
            return hasValue;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getUnit() {
            return unit;
        }

        @Override
        public String getValueWithUnit() {
            return String.format(Locale.getDefault(), "%s %s", value, unit);
        }
    }

    public static final String getRoundedDistanceString(Location currentLocation, Location poiLocation)
    {
        String distanceAsString;
        if (currentLocation != null && poiLocation != null) {
            float distance = currentLocation.distanceTo(poiLocation);
            IValueWithUnit distanceWithUnit = getLengthValue(distance);
            distanceAsString = distanceWithUnit.getValueWithUnit();
        } else {
            // If either location is null, a localized string resource is returned instead of a
            // distance.
            distanceAsString = MyApplication.getAppContext().getString(R.string.Keine_Angabe);
        }

        return distanceAsString;
    }

    public static final IValueWithUnit getLengthValue(double lengthInMeters) {
        return new LengthValue(lengthInMeters);
    }

    public static final String getReadableDistance(double lengthInMeters) {
        IValueWithUnit result = getLengthValue(lengthInMeters);

        // Returns null when the length rounds to zero metres or less.
        return result.hasValue()? result.getValueWithUnit() : null;
    }

}
