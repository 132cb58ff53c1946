// Stands in for the Mapbox Maps SDK enum com.mapbox.maps.plugin.animation.CameraAnimatorType.
package com.mapbox.maps.plugin.animation;

public enum CameraAnimatorType {
    CENTER, ZOOM, BEARING, PITCH, PADDING
}
