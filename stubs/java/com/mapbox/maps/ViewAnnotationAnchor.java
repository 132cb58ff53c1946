// Stands in for the Mapbox Maps SDK enum com.mapbox.maps.ViewAnnotationAnchor.
package com.mapbox.maps;

public enum ViewAnnotationAnchor {
    CENTER, TOP, LEFT, BOTTOM, RIGHT, TOP_LEFT, BOTTOM_RIGHT, TOP_RIGHT, BOTTOM_LEFT
}
