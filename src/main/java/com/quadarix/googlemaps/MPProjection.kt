/*
 * Adapts a Google Maps Projection to the core projection interface, converting between screen
 * points and MPLatLng through the converter extensions, while zoom and maximum zoom are values
 * fixed at construction.
 */
package com.quadarix.googlemaps

import android.graphics.Point
import com.google.android.gms.maps.Projection
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPVisibleRegion
import com.quadarix.googlemaps.converters.toMPLatLng
import com.quadarix.googlemaps.converters.toMPVisibleRegion
import com.quadarix.googlemaps.converters.toLatLng

class MPProjection(projection: Projection, mZoom: Float, mMaxZoom: Float) : MPIProjection {

    internal val projection : Projection = projection
    private val zoom : Float = mZoom
    private val maxZoom : Float = mMaxZoom

    /**
     * Returns the same stored zoom as getZoom, with no scaling between native and core zoom
     * levels.
     */
    override fun getNativeZoom(): Float {
        return zoom
    }

    override fun getZoom(): Float {
        return zoom
    }

    override fun getMaxZoom(): Float {
        return maxZoom
    }

    override fun fromScreenLocation(point: Point): MPLatLng? {
        return projection.fromScreenLocation(point).toMPLatLng()
    }

    override fun toScreenLocation(latLng: MPLatLng): Point {
        return projection.toScreenLocation(latLng.toLatLng())
    }

    /**
     * Converts the four corners and the bounds of Google's visible region.
     */
    override fun getVisibleRegion(): MPVisibleRegion? {
        return projection.visibleRegion.toMPVisibleRegion()
    }
}
