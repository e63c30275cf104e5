/*
 * Turns a duration in minutes into display text in one of three styles chosen by the Format enum.
 * format passes the value to one helper per style. Each helper rounds to whole minutes and splits
 * the result into hours and the remainder of 60. The helpers differ only in separators, units and
 * which zero parts they drop.
 */
package de.mirorix.utils;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;

public class TimeFormat {

    public static enum Format {
        // H:mm h
        HH_MM_h,

        // [H h] [mm min]
        HH_h_MM_min,

        // [H hours] [mm minutes]
        HH_HOURS_MM_MINUTES

    }

    /**
     * Returns an empty string if no case matches. For example, 125 minutes gives "2 h 5 min" as
     * HH_h_MM_min and "2:5 h" as HH_MM_h.
     */
    public static String format(Format format, double minutes) {
        String retVal = "";
        switch (format)
        {
            case HH_HOURS_MM_MINUTES:
                retVal = getDetailedString(minutes);
                break;

            case HH_h_MM_min:
                retVal = getShortString(minutes);
                break;

            case HH_MM_h:
                retVal = getAbbreviatedString(minutes);
                break;

            default:
                break;
        }

        return retVal;
    }

    private static final String getShortString(double timeInMinutes){
        String ret = "";

        // The zero test is on the unrounded value, so 0.3 skips it but still ends as "0 min"
        // through the hours == 0 branch.
        if(timeInMinutes == 0){
            ret = "0 min";
        }
        else{
            int totalMinutes = (int) Math.round(timeInMinutes);
            int hours = totalMinutes / 60;
            int minutes = totalMinutes % 60;

            if(hours == 0){
                ret = Integer.toString(minutes) + " min";
            }
            else{
                ret = Integer.toString(hours).concat(" h");

                // Whole hours drop the minute part, so 120 gives "2 h" while 125 gives "2 h 5
                // min".
                if(minutes != 0){
                    ret = ret.concat(" " + Integer.toString(minutes)).concat(" min");
                }
            }

        }
        return ret;
    }

    private static final String getAbbreviatedString(double timeInMinutes){
        String ret = "";
        // Only an exact zero yields an empty string; 0.3 rounds to 0 and returns "0 min".
        if(timeInMinutes == 0){
            // nothing is shown for a zero duration
        }
        else{
            int totalMinutes = (int) Math.round(timeInMinutes);
            int hours = totalMinutes / 60;
            int minutes = totalMinutes % 60;

            if(hours == 0){
                ret = Integer.toString(minutes) + " min";
            }
            else{
                ret = Integer.toString(hours);

                // Minutes are not zero padded, so 65 gives "1:5 h", while 120 gives "2 h".
                if(minutes != 0){
                    ret = ret.concat(":" + Integer.toString(minutes));
                }
                ret = ret.concat(" h");
            }

        }
        return ret;
    }

    private static final String getDetailedString(double timeInMinutes){
        int totalMinutes = (int) Math.round(timeInMinutes);
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        String hourString = "";
        if(hours == 0){
            // no hour part
        }
        else if(hours == 1){
            // The label is a string resource appended directly to the number, with a separate
            // resource for exactly one hour.
            hourString = Integer.toString(hours) + MyApplication.getAppContext().getString(R.string._Stunde_);
        }
        else{
            hourString = Integer.toString(hours) + MyApplication.getAppContext().getString(R.string._Stunden_);
        }

        String minutesString = "";
        // The minute part is skipped only for whole hours; with zero hours it is kept, so 0 gives
        // "0" plus the plural minute label.
        if(minutes == 0 && hours > 0){
            // full hours need no minute part
        }
        else if(minutes == 1){
            minutesString = Integer.toString(minutes) +  MyApplication.getAppContext().getString(R.string._Minute);
        }
        else {
            minutesString = Integer.toString(minutes) +  MyApplication.getAppContext().getString(R.string._Minuten);
        }

        if(hourString.equals("") && minutesString.equals(""))
            return null;

        return hourString + minutesString;
    }
}
