/*
 * Holds the transit part of a route step as Gson reads it: each field is filled from the JSON key
 * named in its SerializedName annotation, and the nested StopInfo, TimeInfo, LineInfo, VehicleInfo
 * and AgencyInfo classes mirror the nested JSON objects. No code in this file sets a field apart
 * from deserialization, and every getter returns the stored value unchanged, so a key missing from
 * the JSON comes back as null rather than as a default.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MPTransitDetails {

    @SerializedName("arrival_stop")
    private StopInfo arrivalStop;

    @SerializedName("arrival_time")
    private TimeInfo arrivalTime;

    @SerializedName("departure_stop")
    private StopInfo departureStop;

    @SerializedName("departure_time")
    private TimeInfo departureTime;

    @SerializedName("headsign")
    private String headsign;

    @SerializedName("line")
    private LineInfo line;

    /**
     * Boxed so that a missing num_stops key stays null instead of becoming zero; callers must
     * check for null before unboxing it to an int.
     */
    @SerializedName("num_stops")
    private Integer numStops;

    /**
     * Getter names keep the JSON key spelling, such as arrival_stop, while the fields use camel
     * case. Gson binds through the field annotations, not the getters, so renaming a getter does
     * not change parsing.
     */
    public StopInfo getArrival_stop() {
        return arrivalStop;
    }

    public TimeInfo getArrival_time() {
        return arrivalTime;
    }

    public StopInfo getDeparture_stop() {
        return departureStop;
    }

    public TimeInfo getDeparture_time() {
        return departureTime;
    }

    public String getHeadsign() {
        return headsign;
    }

    public LineInfo getLine() {
        return line;
    }

    public Integer getNum_stops() {
        return numStops;
    }

    public static class LineInfo {
        @SerializedName("name")
        private String name;

        @SerializedName("short_name")
        private String shortName;

        @SerializedName("color")
        private String color;

        /**
         * Null, not an empty list, when the agencies key is absent from the JSON.
         */
        @SerializedName("agencies")
        private List<AgencyInfo> agencies;

        @SerializedName("url")
        private String url;

        @SerializedName("icon")
        private String icon;

        @SerializedName("text_color")
        private String textColor;

        /**
         * Holds the nested vehicle object as its own VehicleInfo instance, so it is null when the
         * line carries no vehicle key.
         */
        @SerializedName("vehicle")
        private VehicleInfo vehicle;

        public List<AgencyInfo> getAgencies() {
            return agencies;
        }

        public String getColor() {
            return color;
        }

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public String getShort_name() {
            return shortName;
        }

        public String getText_color() {
            return textColor;
        }

        public String getUrl() {
            return url;
        }

        public VehicleInfo getVehicle() {
            return vehicle;
        }
    }

    public static class StopInfo {
        @SerializedName("location")
        private MPRouteCoordinate location;

        @SerializedName("name")
        private String name;

        public MPRouteCoordinate getLocation() {
            return location;
        }

        public String getName() {
            return name;
        }
    }

    public static class VehicleInfo {
        @SerializedName("name")
        private String name;

        @SerializedName("type")
        private String type;

        @SerializedName("icon")
        private String icon;

        /**
         * Read from its own key separately from icon, so either can be set while the other is
         * null.
         */
        @SerializedName("local_icon")
        private String localIcon;

        public String getIcon() {
            return icon;
        }

        public String getLocal_icon() {
            return localIcon;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }

    public static class TimeInfo {
        @SerializedName("text")
        private String text;

        @SerializedName("time_zone")
        private String timeZone;

        /**
         * Boxed Integer, null when the value key is missing, so it sits alongside the text form
         * without a default.
         */
        @SerializedName("value")
        private Integer value;

        public String getText() {
            return text;
        }

        public String getTime_zone() {
            return timeZone;
        }

        public Integer getValue() {
            return value;
        }
    }

    public static class AgencyInfo {
        @SerializedName("name")
        private String name;

        @SerializedName("phone")
        private String phone;

        @SerializedName("url")
        private String url;

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getUrl() {
            return url;
        }
    }
}
