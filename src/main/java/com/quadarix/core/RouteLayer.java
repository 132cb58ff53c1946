package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One route layer as read from the route layer JSON: an obstacle polygon and the ids of the room
 * locations it lies in.
 */
class RouteLayer {
    /**
     * The Java field names are free to change; the annotation values must match the JSON keys.
     */
    @SerializedName("id")
    String id;

    /**
     * The location ids of the rooms this layer is an obstacle in.
     */
    @SerializedName("obstacleTypes")
    List<String> obstacleTypes;

    @SerializedName("geometry")
    MPPolygonGeometry geometry;

    /**
     * Returns the parsed list itself, which is null when the JSON has no obstacleTypes.
     */
    List<String> getObstacleTypes() {
        return obstacleTypes;
    }
}
