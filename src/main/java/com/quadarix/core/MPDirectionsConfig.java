/*
 * Holds the options for a directions request: travel mode, one time that is either a departure or
 * an arrival, a language and way types to avoid. Callers build it through the nested Builder and
 * read it only through getters, since every field is final.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MPDirectionsConfig {

    private final String travelMode;

    private final Date time;

    private final OnRouteResultListener routeResultListener;

    private final boolean isDeparture;

    /**
     * Way types the route should leave out; the config holds the builder's own list, so strings
     * the builder adds later also appear here.
     */
    private final List<String> avoidedWayTypes;

    final String language;

    MPDirectionsConfig(List<String> avoidedWayTypes, String travelMode, Date time, boolean isDeparture, String language, OnRouteResultListener onRouteResultListener) {
        this.travelMode = travelMode;
        this.time = time;
        this.routeResultListener = null;
        this.isDeparture = isDeparture;
        this.avoidedWayTypes = avoidedWayTypes;
        this.language = language;
    }

    public List<String> getAvoidedWayTypes() {
        return avoidedWayTypes;
    }

    public boolean getIsDeparture() {
        return isDeparture;
    }

    public String getLanguage(){
        return language;
    }

    public OnRouteResultListener getRouteResultListener() {
        return routeResultListener;
    }

    public Date getTime() {
        return time;
    }

    public String getTravelMode() {
        return travelMode;
    }

    /**
     * Defaults give a walking route, departing now (no time set), in "en", with nothing avoided.
     */
    static class Builder {

        private String travelMode = "WALKING";
        private Date time = null;
        private boolean isDeparture = true;
        private String language = "en";
        private final List<String> avoidedWayTypes = new ArrayList<>();

        public Builder(){
        }

        public Builder addAvoidedWayType(String avoidedWayType) {
            avoidedWayTypes.add(avoidedWayType);
            return this;
        }

        /**
         * Departure and arrival share one time field, so the last call wins:
         * setDepartureTime(a).setArrivalTime(b) yields time b with isDeparture false.
         */
        public Builder setDepartureTime(Date departureTime) {
            this.time = departureTime;
            isDeparture = true;
            return this;
        }

        public Builder setTravelMode(String travelMode) {
            this.travelMode = travelMode;
            return this;
        }

        /**
         * Clears the departure flag, so getIsDeparture returns false unless setDepartureTime is
         * called later.
         */
        public Builder setArrivalTime(Date arrivalTime) {
            this.time = arrivalTime;
            isDeparture = false;
            return this;
        }

        public Builder setLanguage(String lang) {
            this.language = lang;
            return this;
        }

        /**
         * Each build hands over the same avoided-way list object, so configs built from one
         * builder share it.
         */
        public MPDirectionsConfig build() {
            return new MPDirectionsConfig(avoidedWayTypes, travelMode, time, isDeparture, language, null);
        }

    }

}
