// Stands in for the Mapbox Maps SDK class com.mapbox.maps.CameraBounds.
package com.mapbox.maps;

/** The camera limits in force on a map. */
public final class CameraBounds {
    private final double maxZoom;

    public CameraBounds(double maxZoom, double minZoom) {
        this.maxZoom = maxZoom;
    }

    public double getMaxZoom() { return maxZoom; }
}
