package com.quadarix.core;

import java.util.List;

/**
 * An obstacle for the path optimization, made from one route layer: its polygon and the room
 * locations it lies in.
 */
class MPRouteObstacle {
    private final RouteLayer layer;

    MPRouteObstacle(RouteLayer layer) {
        this.layer = layer;
    }

    /**
     * Returns the layer's own list, which holds room location ids.
     */
    List<String> getLocationIds() {
        return layer.getObstacleTypes();
    }

    MPPolygonGeometry getGeometry() {
        return layer.geometry;
    }
}
