package com.quadarix.mapbox.converters

import com.mapbox.maps.CoordinateBounds
import com.quadarix.core.models.MPLatLngBounds

/**
 * Converts bounds corner by corner; southwest and northeast keep their roles.
 */
object LatLngBoundsConverter {
    /**
     * Core lat/lng bounds to Mapbox coordinate bounds
     *
     * @param latLngBounds core MPLatLngBounds object
     * @return Mapbox CoordinateBounds object
     */
    @JvmStatic
    fun toCoordinateBounds(latLngBounds: MPLatLngBounds): CoordinateBounds {
        // Each corner is swapped to longitude-first by toPoint. Nothing is checked or reordered,
        // so corners given in the wrong roles stay that way.
        return CoordinateBounds(latLngBounds.southWest.toPoint(), latLngBounds.northEast.toPoint())
    }
}
