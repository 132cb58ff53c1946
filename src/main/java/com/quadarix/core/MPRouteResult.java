package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top-level routing response as read from JSON: status, an optional error message, the geocoded
 * waypoints and the candidate routes.
 */
public class MPRouteResult {
    @SerializedName(value = "error_message")
    String errorMessage;
    @SerializedName(value = "geocoded_waypoints")
    List<MPGeocodedWaypoints> geocodedWaypoints;
    @SerializedName(value = "routes")
    List<MPRoute> routes;
    @SerializedName(value = "status")
    String status;

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get the geocoded_waypoints.
     *
     * @return the geocoded_waypoints
     */
    public List<MPGeocodedWaypoints> getGeocoded_waypoints() {
        return this.geocodedWaypoints;
    }

    /**
     * Get the routes.
     *
     * @return the routes
     */
    public List<MPRoute> getRoutes() {
        return this.routes;
    }

    /**
     * Get the status.
     *
     * @return the status
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Set the list of alternative route.
     *
     * @param routes the list of alternative routes
     */
    public void setRoutes(List<MPRoute> routes) {
        this.routes = routes;
    }
}
