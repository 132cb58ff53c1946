package com.quadarix.core;

import android.graphics.Point;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPVisibleRegion;

public interface MPIProjection {

    /**
     * Converts a coordinate on the map to a point on the users screen.
     * @param latLng MPLatLng containing the coordinate to be converted.
     * @return The converted screen coordinate
     */
    Point toScreenLocation(MPLatLng latLng);

    /**
     * Converts a coordinate on the screen to a point on the map.
     * @param point Point containing the coordinate to be converted.
     * @return The converted map coordinate
     */
    MPLatLng fromScreenLocation(Point point);
    /**
     * Camera zoom values and visible region at the time of the call.
     */
    float getNativeZoom();
    float getMaxZoom();
    float getZoom();
    MPVisibleRegion getVisibleRegion();
}
