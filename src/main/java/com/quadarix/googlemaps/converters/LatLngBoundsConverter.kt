package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.LatLngBounds
import com.quadarix.core.models.MPLatLngBounds

/**
 * Converts bounds corner by corner; southwest and northeast keep their roles in both directions.
 */
object LatLngBoundsConverter {
    /**
     * "Maps Indoors" lat/lng bounds object to a Google Maps lat/lng bounds object converter
     *
     * @param latLngBounds "Maps Indoors" LatLngBounds object
     * @return Google Maps LatLngBounds object
     */
    @JvmStatic
    fun toLatLngBounds(latLngBounds: MPLatLngBounds): LatLngBounds {
            // Google's LatLngBounds expects southwest first and northeast second; swapping the
            // arguments would misdescribe the area.
            return LatLngBounds(latLngBounds.southWest.toLatLng(),
                    latLngBounds.northEast.toLatLng())
    }

    /**
     * Google Maps lat/lng bounds object to a "Maps Indoors" lat/lng bounds object converter
     *
     * @param latLngBounds Google Maps LatLngBounds object
     * @return "Maps Indoors" LatLngBounds object
     */
    @JvmStatic
    fun toMPLatLngBounds(latLngBounds: LatLngBounds): MPLatLngBounds {
        // Argument order mirrors toLatLngBounds: southwest, then northeast.
        return MPLatLngBounds(
                latLngBounds.southwest.toMPLatLng(),
                latLngBounds.northeast.toMPLatLng())
    }
}
