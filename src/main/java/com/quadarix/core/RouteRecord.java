/*
 * Immutable holder pairing a route result with its origin, destination, a caller-supplied
 * timestamp, a name and a label. Every field is final and set once in the constructor, and the
 * getters return the fields unchanged.
 */
package com.quadarix.core;

/**
 * Used for storing route calculations.
 */
final class RouteRecord {

    private final MPRouteResult routeResult;
    private final MPPoint origin;
    private final MPPoint destination;
    private final long timestamp;
    private final String name;
    private final String label;

    /**
     * Accepts any values, null included, without checks; the timestamp is stored as given rather
     * than read from the clock.
     */
    public RouteRecord(final MPRouteResult routeResult, final MPPoint origin, final MPPoint destination, long timestamp,
                       final String name, final String label) {
        this.routeResult = routeResult;
        this.origin = origin;
        this.destination = destination;
        this.timestamp = timestamp;
        this.name = name;
        this.label = label;
    }

    public MPPoint getOrigin() {
        return origin;
    }

    public String getLabel() {
        return label;
    }

    public MPRouteResult getRouteResult() {
        return routeResult;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MPPoint getDestination() {
        return destination;
    }

    public String getName() {
        return name;
    }
}
