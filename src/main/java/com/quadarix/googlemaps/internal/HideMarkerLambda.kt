/*
 * A single stateless instance that hides any marker it is invoked on.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Marker

internal object HideMarkerLambda : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        marker.isVisible = false
    }
}
