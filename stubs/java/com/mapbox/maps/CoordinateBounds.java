// Stands in for the Mapbox Maps SDK class com.mapbox.maps.CoordinateBounds.
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public final class CoordinateBounds {
    private final Point southwest;
    private final Point northeast;

    public CoordinateBounds(Point southwest, Point northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public Point getSouthwest() { return southwest; }

    public Point getNortheast() { return northeast; }
}
