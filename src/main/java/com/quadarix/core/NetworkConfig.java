/*
 * Holds an array of route layers, empty by default, and turns those whose obstacle types match
 * requested ones into route obstacles.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The NetworkConfig stores the route layers of the network and finds the obstacles among them.
 */
class NetworkConfig {

    private final RouteLayer[] layers;

    NetworkConfig() {
        layers = new RouteLayer[0];
    }

    List<MPRouteObstacle> findObstacles(List<String> obstacleTypes) {
        ArrayList<MPRouteObstacle> obstacles = new ArrayList<>();

        for (RouteLayer layer : layers) {
            for (String obstacleType : obstacleTypes) {
                // One obstacle is added per matching type, so a layer that lists both "stairs" and
                // "ramp" yields two when both are asked for.
                if (layer.getObstacleTypes().contains(obstacleType)) {
                    MPRouteObstacle obstacle = new MPRouteObstacle(layer);
                    obstacles.add(obstacle);
                }
            }
        }

        return obstacles;
    }

    NetworkConfig(RouteLayer[] layers) {
        this.layers = layers;
    }
}
