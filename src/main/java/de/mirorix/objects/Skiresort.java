/*
 * Models one ski resort's report: open state, base and top altitude, and nested objects for snow,
 * weather, lift and slope counts, a list of lifts and a list of slopes. Lifts, tracks,
 * transmissionTime and most inner-class fields have no setters here; the code only reads them.
 * getSkiresortOpenedPercentage combines an explicit percentage, the ratio of open lifts and the
 * ratio of open slope length from General. getLift and getSlope serve entries in alphabetical
 * order from sorted copies made on first access, while the count methods read the unsorted lists.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.comparators.AlphabetComparator;

import java.util.ArrayList;
import java.util.Collections;

public class Skiresort {

    private boolean opened;
    /**
     * Both altitudes start at -1 and keep that value until a setter replaces it.
     */
    private int altitudeBase = -1;
    private int altitudeTop = -1;
    private String transmissionTime;
    private Snow snow;
    private General general;
    private Weather weather;
    private Misc misc;
    private Images images;
    private ArrayList<Lift> lifts;
    private ArrayList<Slope> tracks;
    /**
     * Boxed so that null can mean no explicit percentage; getSkiresortOpenedPercentage checks for
     * null before using it.
     */
    private Integer openedPercentage;

    /**
     * Sorted copies of lifts and tracks, built on the first getLift or getSlope call; nothing in
     * this class rebuilds or clears them afterwards.
     */
    private ArrayList<Lift> mSortedLifts;
    private ArrayList<Slope> mSortedTracks;

    public String getTransmissionTime() {
        return transmissionTime;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public int getAltitudeBase() {
        return altitudeBase;
    }

    public void setAltitudeBase(int altitudeBase) {
        this.altitudeBase = altitudeBase;
    }

    public int getAltitudeTop() {
        return altitudeTop;
    }

    public void setAltitudeTop(int altitudeTop) {
        this.altitudeTop = altitudeTop;
    }

    /**
     * liftsTotal is a float, so the division keeps fractions before rounding: 7 open of 9 gives
     * 700 / 9.0 = 77.8, rounded to 78. A missing General or a total of 0 returns 0 without
     * dividing, and more open lifts than total are capped at 100.
     */
    public int getOpenedLiftsPercentage() {
        float liftsTotal = general != null ? general.getLiftsTotal() : 0;
        int liftsOpen = general != null ? general.getLiftsOpen() : 0;
        return liftsTotal > 0 ? Math.min(100, Math.round(liftsOpen * 100 / liftsTotal)) : 0;
    }

    /**
     * Same calculation on slope length: 3500 open of 12000 gives 350000 / 12000.0 = 29.2, rounded
     * to 29; a missing General or zero length returns 0.
     */
    public int getOpenedSlopesPercentage() {
        float lengthTotal = general != null ? general.getLengthTotal() : 0;
        int lengthOpen = general != null ? general.getLengthOpen() : 0;
        return lengthTotal > 0 ? Math.min(100, Math.round(lengthOpen * 100 / lengthTotal)) : 0;
    }

    /**
     * An explicit openedPercentage wins over everything. Otherwise the lift ratio is used, and
     * only when the resort is flagged opened and that ratio is 0 does the slope length ratio
     * replace it. Example: no explicit value, opened true, 0 lifts in total and 3500 of 12000
     * length open gives 29. The final cap at 100 mainly limits an explicit value, because both
     * ratios are already capped.
     */
    public int getSkiresortOpenedPercentage() {
        int percentageOpen = getOpenedLiftsPercentage();
        if (getOpenedPercentage() != null) {
            percentageOpen = getOpenedPercentage();
        } else if (isOpened() && percentageOpen == 0) {
            percentageOpen = getOpenedSlopesPercentage();
        }
        percentageOpen = Math.min(100, percentageOpen);
        return percentageOpen;
    }

    public Integer getOpenedPercentage() {
        return openedPercentage;
    }

    /**
     * Takes a plain int, so once this is called the field cannot be put back to null through this
     * setter.
     */
    public void setOpenedPercentage(int openedPercentage) {
        this.openedPercentage = openedPercentage;
    }

    public Snow getSnow() {
        return snow;
    }

    public void setSnow(Snow snow) {
        this.snow = snow;
    }

    public General getGeneral() {
        return general;
    }

    public Weather getWeather() {
        return weather;
    }

    public int getLiftCount() {
        return lifts == null ? 0 : lifts.size();
    }

    /**
     * The index refers to alphabetical order under AlphabetComparator, not to the order of the
     * lifts list. getLiftCount returns 0 when lifts is null, so a loop bounded by it never reaches
     * this copy in that case.
     */
    public Lift getLift(int index) {
        if (mSortedLifts == null) {
            mSortedLifts = new ArrayList<>(lifts);
            Collections.sort(mSortedLifts, new AlphabetComparator());
        }

        return mSortedLifts.get(index);
    }

    public int getSlopeCount() {
        return tracks == null ? 0 : tracks.size();
    }

    /**
     * Same lazy sort as getLift, here for slopes; getSlopeCount returns 0 for a null tracks list.
     */
    public Slope getSlope(int index) {
        if (mSortedTracks == null) {
            mSortedTracks = new ArrayList<>(tracks);
            Collections.sort(mSortedTracks, new AlphabetComparator());
        }

        return mSortedTracks.get(index);
    }

    public void setWeather(Weather weather) {
        this.weather = weather;
    }

    public void setGeneral(General general) {
        this.general = general;
    }

    public Misc getMisc() {
        return misc;
    }

    public void setMisc(Misc misc) {
        this.misc = misc;
    }

    public Images getImages() {
        return images;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    /**
     * All four snowfall values start at -1 and the three strings start at null until set.
     */
    public class Snow {

        int snowfallTop = -1, snowfallBase = -1, snowfallTotalTop = -1, snowfallTotalBase = -1;
        String snowQualityTop, snowQualityBase, lastSnowfall;

        public int getSnowfallTop() {
            return snowfallTop;
        }

        public void setSnowfallTop(int snowfallTop) {
            this.snowfallTop = snowfallTop;
        }

        public int getSnowfallTotalTop() {
            return snowfallTotalTop;
        }

        public void setSnowfallTotalTop(int snowfallTotalTop) {
            this.snowfallTotalTop = snowfallTotalTop;
        }

        public int getSnowfallTotalBase() {
            return snowfallTotalBase;
        }

        public void setSnowfallTotalBase(int snowfallTotalBase) {
            this.snowfallTotalBase = snowfallTotalBase;
        }

        public int getSnowfallBase() {
            return snowfallBase;
        }

        public void setSnowfallBase(int snowfallBase) {
            this.snowfallBase = snowfallBase;
        }

        public String getSnowQualityTop() {
            return snowQualityTop;
        }

        public void setSnowQualityTop(String snowQualityTop) {
            this.snowQualityTop = snowQualityTop;
        }

        public String getSnowQualityBase() {
            return snowQualityBase;
        }

        public void setSnowQualityBase(String snowQualityBase) {
            this.snowQualityBase = snowQualityBase;
        }

        public String getLastSnowfall() {
            return lastSnowfall;
        }

        public void setLastSnowfall(String lastSnowfall) {
            this.lastSnowfall = lastSnowfall;
        }

    }

    /**
     * Integer.MAX_VALUE marks a temperature that was never filled in.
     */
    public class Weather {

        int todayTopTemperature = Integer.MAX_VALUE, todayBaseTemperature = Integer.MAX_VALUE;
        String todayTopType, todayBaseType;

        /**
         * Prefers the top temperature and falls back to the base one. When both are unset,
         * Integer.MAX_VALUE itself is returned, so callers must test for it.
         */
        public int getTemperature() {
            return todayTopTemperature != Integer.MAX_VALUE ? todayTopTemperature : todayBaseTemperature;
        }

        /**
         * The top weather type is used when present, otherwise the base type. Matching is exact
         * and case-sensitive; a null or unlisted type keeps the no_weather drawable. Sleet and
         * SleetShowers share one icon.
         */
        public int getDrawableId() {
            String type = todayTopType != null ? todayTopType : todayBaseType;
            int id = R.drawable.no_weather;
            if (type != null) {
                if (type.equals("Weathertype.Sun"))
                    id = R.drawable.weather_a;
                else if (type.equals("Weathertype.MostlySunnySlightlyCloudy"))
                    id = R.drawable.weather_b;
                else if (type.equals("Weathertype.SlightlyCloudy"))
                    id = R.drawable.weather_c;
                else if (type.equals("Weathertype.Overcast"))
                    id = R.drawable.weather_e;
                else if (type.equals("Weathertype.RainShowers"))
                    id = R.drawable.weather_i;
                else if (type.equals("Weathertype.SnowShowers"))
                    id = R.drawable.weather_m;
                else if (type.equals("Weathertype.LightRain"))
                    id = R.drawable.weather_j;
                else if (type.equals("Weathertype.Rain"))
                    id = R.drawable.weather_h;
                else if (type.equals("Weathertype.SleetShowers") || type.equals("Weathertype.Sleet"))
                    id = R.drawable.weather_r;
                else if (type.equals("Weathertype.Snow"))
                    id = R.drawable.weather_p;
                else if (type.equals("Weathertype.Foggy"))
                    id = R.drawable.weather_t;
            }
            return id;
        }

    }

    /**
     * Raw counts behind the percentage methods, which use liftsTotal, liftsOpen, lengthTotal and
     * lengthOpen.
     */
    public class General {

        /**
         * All counts default to 0, so an unfilled General yields 0 percentages rather than a
         * division error.
         */
        int liftsTotal, liftsOpen, lengthTotal, lengthOpen, blueSlopesOpen, redSlopesOpen, blackSlopesOpen, blueSlopesTotal, redSlopesTotal, blackSlopesTotal, countLiftsDrag;

        public int getBlueSlopesOpen() {
            return blueSlopesOpen;
        }

        public void setBlueSlopesOpen(int blueSlopesOpen) {
            this.blueSlopesOpen = blueSlopesOpen;
        }

        public int getRedSlopesOpen() {
            return redSlopesOpen;
        }

        public void setRedSlopesOpen(int redSlopesOpen) {
            this.redSlopesOpen = redSlopesOpen;
        }

        public int getBlackSlopesOpen() {
            return blackSlopesOpen;
        }

        public void setBlackSlopesOpen(int blackSlopesOpen) {
            this.blackSlopesOpen = blackSlopesOpen;
        }

        public int getLiftsTotal() {
            return liftsTotal;
        }

        public void setLiftsTotal(int liftsTotal) {
            this.liftsTotal = liftsTotal;
        }

        public int getLiftsOpen() {
            return liftsOpen;
        }

        public void setLiftsOpen(int liftsOpen) {
            this.liftsOpen = liftsOpen;
        }

        public int getLengthTotal() {
            return lengthTotal;
        }

        public void setLengthTotal(int lengthTotal) {
            this.lengthTotal = lengthTotal;
        }

        public int getLengthOpen() {
            return lengthOpen;
        }

        public void setLengthOpen(int lengthOpen) {
            this.lengthOpen = lengthOpen;
        }

        public int getBlueSlopesTotal() {
            return blueSlopesTotal;
        }

        public void setBlueSlopesTotal(int blueSlopesTotal) {
            this.blueSlopesTotal = blueSlopesTotal;
        }

        public int getRedSlopesTotal() {
            return redSlopesTotal;
        }

        public void setRedSlopesTotal(int redSlopesTotal) {
            this.redSlopesTotal = redSlopesTotal;
        }

        public int getBlackSlopesTotal() {
            return blackSlopesTotal;
        }

        public void setBlackSlopesTotal(int blackSlopesTotal) {
            this.blackSlopesTotal = blackSlopesTotal;
        }

        public int getCountLiftsDrag() {
            return countLiftsDrag;
        }

        public void setCountLiftsDrag(int countLiftsDrag) {
            this.countLiftsDrag = countLiftsDrag;
        }

    }

    /**
     * Implements INamedItem so that AlphabetComparator can order lifts by getName.
     */
    public class Lift implements AlphabetComparator.INamedItem {

        private String title, name;
        private double length;
        private boolean opened;
        private String shortText;
        private LiftCategory category;
        private Operations operations;


        /**
         * Joins title and name, for example title "Gondola" with name "G1" gives "Gondola (G1)".
         * An empty or null title returns "" even when a name exists, and an empty name leaves the
         * title alone.
         */
        @Override
        public String getName() {
            String str = title != null ? title : "";
            if (!str.equals("") && name != null && !name.equals("")) {
                str += " (" + name + ")";
            }
            return str;
        }

        public boolean isOpened() {
            return opened;
        }

        public String getDescription() {
            return shortText != null ? shortText : "";
        }

        /**
         * Rounds the stored double to the nearest whole number, so 1234.5 becomes 1235 and 1234.4
         * becomes 1234.
         */
        public int getLength() {
            return (int) Math.round(length);
        }

        /**
         * When no operations data exists, a new empty Operations is returned on each call; its
         * getters give "" for every field, so callers need no null check.
         */
        public Operations getOperations() {
            return operations != null ? operations : new Operations();
        }

        public String getCategoryName() {
            return category != null ? category.getName() : "";
        }

        private class LiftCategory {

            private String name;

            public String getName() {
                return name != null ? name : "";
            }
        }

        /**
         * Every getter turns a null field into "".
         */
        public class Operations {

            private String firstAscent, lastAscent, lastDescent, duration;

            public String getFirstAscent() {
                return firstAscent != null ? firstAscent : "";
            }

            public String getLastAscent() {
                return lastAscent != null ? lastAscent : "";
            }

            public String getLastDescent() {
                return lastDescent != null ? lastDescent : "";
            }

            public String getDuration() {
                return duration != null ? duration : "";
            }

        }
    }

    /**
     * Implements INamedItem so that AlphabetComparator sorts slopes by title.
     */
    public class Slope implements AlphabetComparator.INamedItem {

        private String shortText, title, difficulty;
        private double length;
        private boolean opened;
        private SlopeProperties properties;

        @Override
        public String getName() {
            return title != null ? title : "";
        }

        public boolean isOpened() {
            return opened;
        }

        public String getDescription() {
            return shortText != null ? shortText : "";
        }

        public int getLength() {
            return (int) Math.round(length);
        }

        public String getDifficulty() {
            return difficulty != null ? difficulty : "";
        }

        /**
         * With no properties object, all three feature checks return false.
         */
        public boolean hasFloodlight() {
            return properties != null ? properties.floodlight : false;
        }

        public boolean hasSnowgun() {
            return properties != null ? properties.snowmaking : false;
        }

        public boolean hasTimeMeasurement() {
            return properties != null ? properties.timekeeping : false;
        }

        /**
         * Its flags are read only by hasFloodlight, hasSnowgun and hasTimeMeasurement.
         */
        private class SlopeProperties {

            private boolean floodlight, snowmaking, timekeeping;
        }

    }

}
