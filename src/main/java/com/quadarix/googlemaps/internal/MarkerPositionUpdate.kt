package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Marker
import com.quadarix.core.models.MPLatLng
import com.quadarix.googlemaps.converters.toLatLng

/**
 * Marker action that moves a marker to a stored QuadaRix coordinate.
 */
internal class MarkerPositionUpdate(private val latLng: MPLatLng) : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        marker.position = latLng.toLatLng()
    }
}
