/*
 * Holds a parsed routing response as a tree: a status string and a list of routes, each route
 * holding crossings and legs, each leg holding steps. Steps carry distance and duration, start and
 * end points, an encoded geometry string, public transport details (line info, departure and
 * arrival times, line and mode strings). The fields have no setters, so they are written directly
 * by whatever builds the object and only read through the getters. The nested classes are
 * non-static inner classes, so each instance belongs to an enclosing RoutingResult.
 */
package de.mirorix.routing;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.routeguidance.Crossing;

import java.util.ArrayList;

public class RoutingResult
{
    /**
     * The only status that isValid accepts.
     */
    private static String VALID_STATUS="OK";

    private String status;
    private ArrayList<Route> routes;

    /**
     * Case-sensitive: "ok" is invalid; a missing status becomes "" through getStatus and is also
     * invalid, without a NullPointerException.
     */
    public boolean isValid()
    {
        return getStatus().equals(RoutingResult.VALID_STATUS);
    }

    public String getStatus()
    {
        return (this.status != null) ? this.status : "";
    }

    /**
     * Returns the stored list itself; it is null if no routes were set.
     */
    public ArrayList<Route> getRoutes()
    {
        return this.routes;
    }

    /**
     * Coordinate pair converted to a map LatLng on demand.
     */
    public class Location
    {
        double lat;
        double lng;
        
        /**
         * Builds a new LatLng on every call.
         */
        public LatLng getLatLng()
        {
            return new LatLng(this.lat, this.lng);
        }
    }

    /**
     * Pairs a numeric value with its display text, used for distances and durations.
     */
    public class ValueWithDescription
    {
        private double value;
        private String text;
        
        public double getValue()
        {
            return this.value;
        }
        
        public String getText()
        {
            return this.text;
        }
    }

    /**
     * Clock time kept as separate hour and minute strings.
     */
    public class TravelTime
    {
        private String minute;
        private String hour;

        /**
         * Pads each part to two digits by parsing it: hour "7" and minute "5" give "07:05", "12"
         * and "30" give "12:30"; a null or non-numeric part throws NumberFormatException.
         */
        public String getReadableTimeString()
        {
            String hour = this.hour;
            String minute = this.minute;

            if (Integer.parseInt(hour) < 10)
            {
                // Integer.toString(0) is "0", so this prefixes a single zero.
                hour = Integer.toString(0).concat(hour);
            }

            if (Integer.parseInt(minute) < 10)
            {
                minute = Integer.toString(0).concat(minute);
            }

            return hour + ":" + minute;
        }
    }

    /**
     * Named endpoint of a public transport leg, with its platform.
     */
    public class FromTo
    {
        private String name;
        private String platformName;

        public String getName()
        {
            return this.name;
        }

        public String getPlatformName()
        {
            return this.platformName;
        }
    }

    /**
     * Public transport details for a step: line name, product name and the from and to endpoints.
     */
    public class Info
    {
        private String name;
        private String productName;
        private FromTo from;
        private FromTo to;

        public FromTo getFrom()
        {
            return this.from;
        }

        public FromTo getTo()
        {
            return this.to;
        }

        public String getName()
        {
            return this.name;
        }

        public String getProductName()
        {
            return this.productName;
        }
    }

    public class Step
    {
        private ValueWithDescription distance;
        private ValueWithDescription duration;
        private Location start_location;
        private Location end_location;
        /**
         * Geometry stays an undecoded string; turning it into points is left to the caller.
         */
        private String geom;
        private Info mentz_info;
        private TravelTime travel_start;
        private TravelTime travel_end;
        private String travel_line;
        /**
         * A plain string, separate from the TravelMode constants used by RoutingNetwork.
         */
        private String travel_mode;

        public ValueWithDescription getDistance()
        {
            return this.distance;
        }
        
        public ValueWithDescription getDuration()
        {
            return this.duration;
        }
        
        public Location getStartLocation()
        {
            return this.start_location;
        }

        public Location getEndLocation()
        {
            return this.end_location;
        }

        public String getGeometry()
        {
            return this.geom;
        }

        public Info getMentzInfo()
        {
            return this.mentz_info;
        }

        public TravelTime getTravelStart()
        {
            return this.travel_start;
        }

        public TravelTime getTravelEnd()
        {
            return this.travel_end;
        }

        public String getTravelLine()
        {
            return this.travel_line;
        }

        public String getTravelMode()
        {
            return this.travel_mode;
        }
    }

    /**
     * A leg has its own totals and endpoints in addition to its ordered steps.
     */
    public class Leg
    {
        private ValueWithDescription distance;
        private ValueWithDescription duration;
        private Location start_location;
        private Location end_location;
        private ArrayList<Step> steps;

        public ValueWithDescription getDistance()
        {
            return this.distance;
        }
        
        public ValueWithDescription getDuration()
        {
            return this.duration;
        }
        
        public Location getStartLocation()
        {
            return this.start_location;
        }

        public Location getEndLocation()
        {
            return this.end_location;
        }
        
        public ArrayList<Step> getSteps()
        {
            return this.steps;
        }
    }

    /**
     * A route is made of ordered legs plus its list of crossings.
     */
    public class Route
    {
        private ArrayList<Crossing> crossings;
        private ArrayList<Leg> legs;

        public ArrayList<Leg> getLegs()
        {
            return this.legs;
        }

        public ArrayList<Crossing> getCrossings()
        {
            return this.crossings;
        }
    }
}
