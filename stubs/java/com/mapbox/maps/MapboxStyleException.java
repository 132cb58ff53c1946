// Stands in for the Mapbox Maps SDK class com.mapbox.maps.MapboxStyleException.
package com.mapbox.maps;

/** Thrown when a layer or source cannot be added to the style. */
public class MapboxStyleException extends RuntimeException {
    public MapboxStyleException(String message) {
        super(message);
    }
}
