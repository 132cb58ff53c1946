// Stands in for the Mapbox Maps SDK class com.mapbox.maps.ScreenCoordinate.
package com.mapbox.maps;

/** A position on the map view, in pixels from its top left corner. */
public final class ScreenCoordinate {
    private final double x;
    private final double y;

    public ScreenCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    @Override
    public String toString() {
        return "[x: " + x + ", y: " + y + "]";
    }
}
