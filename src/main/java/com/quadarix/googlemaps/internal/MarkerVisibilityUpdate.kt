/*
 * A marker action that shows or hides a marker according to the stored flag.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Marker

internal class MarkerVisibilityUpdate(private val visible: Boolean) : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        marker.isVisible = visible
    }
}
