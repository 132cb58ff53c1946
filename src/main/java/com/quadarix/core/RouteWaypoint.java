package com.quadarix.core;

/**
 * Abstraction of a waypoint for internal use cases.
 *
 */
class RouteWaypoint {
    int index;
    String label;
    MPPoint point;

    /**
     * @param index not stored
     * @param label eg the label of this stop.
     * @param pointIndex the index of where in the point geometry this point is signifying the waypoint
     * @param point geometry
     */
    public RouteWaypoint(int index, String label, int pointIndex, MPPoint point) {
        this.label = label;
        // The index field holds pointIndex, the position in the point geometry, not the index
        // argument.
        this.index = pointIndex;
        this.point = point;
    }
}
