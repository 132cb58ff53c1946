package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.VisibleRegion
import com.quadarix.core.models.MPVisibleRegion

/**
 * Maps the four corners and bounds between the two visible region types by name, so corner
 * positions in the argument lists differ between directions.
 */
object VisibleRegionConverter {
    /**
     * Create an MPVisibleRegion object from a Google Maps visible region object
     *
     * @param visibleRegion A Google Maps visible region object
     * @return MPVisibleRegion object
     */
    @JvmStatic
    fun toMPVisibleRegion(visibleRegion: VisibleRegion): MPVisibleRegion {
        // The core constructor takes far corners first, then near ones, then bounds.
        return MPVisibleRegion(visibleRegion.farLeft.toMPLatLng(),
                visibleRegion.farRight.toMPLatLng(),
                visibleRegion.nearLeft.toMPLatLng(),
                visibleRegion.nearRight.toMPLatLng(),
                visibleRegion.latLngBounds.toMPLatLngBounds())
    }

    @JvmStatic
    fun toVisibleRegion(mpVisibleRegion: MPVisibleRegion): VisibleRegion {
        // Google's VisibleRegion constructor takes near corners first, then far ones, the reverse
        // of the core order above.
        return VisibleRegion(mpVisibleRegion.nearLeft.toLatLng(),
                mpVisibleRegion.nearRight.toLatLng(),
                mpVisibleRegion.farLeft.toLatLng(),
                mpVisibleRegion.farRight.toLatLng(),
                mpVisibleRegion.latLngBounds.toLatLngBounds())
    }
}
