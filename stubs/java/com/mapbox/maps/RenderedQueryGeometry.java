// Stands in for the Mapbox Maps SDK class com.mapbox.maps.RenderedQueryGeometry.
package com.mapbox.maps;

public final class RenderedQueryGeometry {
    private final ScreenCoordinate screenCoordinate;

    public RenderedQueryGeometry(ScreenCoordinate screenCoordinate) {
        this.screenCoordinate = screenCoordinate;
    }

    public ScreenCoordinate getScreenCoordinate() { return screenCoordinate; }
}
