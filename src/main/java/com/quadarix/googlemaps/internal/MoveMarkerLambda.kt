/*
 * A marker action that places a marker at a point's coordinate and uses the floor index as the
 * z-index, so markers on higher floors draw on top.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Marker
import com.quadarix.core.MPPoint
import com.quadarix.googlemaps.converters.toLatLng

internal class MoveMarkerLambda(private val anchor: MPPoint) : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        marker.position = anchor.latLng.toLatLng()
        marker.zIndex = (0 + anchor.floorIndex).toFloat()
    }
}
