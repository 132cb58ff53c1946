package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.GroundOverlayOptions

/** Class to add a GroundOverlay to a GoogleMap, and link it back to the QuadaRix [ViewState]. */
internal class GroundOverlayAdder(
    private val viewState: ViewState,
    private val googleMap: GoogleMap,
    private val groundOverlayOptions: GroundOverlayOptions
) {
    /**
     * Adds the overlay and tags it with the view state id, so the overlay can be traced back to
     * its QuadaRix view state.
     */
    operator fun invoke() {
        viewState.groundOverlay = googleMap.addGroundOverlay(groundOverlayOptions).also {
            // The add call may return null. In that case no tag is set, and the view state's
            // overlay becomes null.
            it?.tag = viewState.id
        }
    }
}
