/*
 * Adapts a Google Maps Marker to MPIMarker; getId returns its tag, or null unless the tag is a
 * String.
 */
package com.quadarix.googlemaps

import com.google.android.gms.maps.model.Marker
import com.quadarix.core.models.MPIMarker

class MPMarker(marker: Marker) : MPIMarker {

    private val marker: Marker = marker
    override fun getId(): String? {
        return marker.tag as? String?
    }

}
