package com.quadarix.mapbox.converters.internal

import com.mapbox.maps.CameraState
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.mapbox.converters.toMPLatLng

/**
 * Converts the Mapbox camera state to the core camera position
 */
internal object CameraStateConverter {

    /**
     * QuadaRix zoom levels are one above the Mapbox ones, and Mapbox pitch is the core tilt.
     *
     * @param cameraState Mapbox camera state
     *
     * @return core camera position
     */
    @JvmStatic
    fun toMPCameraPosition(cameraState: CameraState): MPCameraPosition {
        // Mapbox zoom 16.0 becomes 17.0, matching MPProjection.getZoom(). Bearing passes
        // unchanged, and every value is narrowed from Double to Float.
        return MPCameraPosition.Builder()
                .setTarget(cameraState.center.toMPLatLng())
                .setZoom((cameraState.zoom + 1).toFloat())
                .setTilt(cameraState.pitch.toFloat())
                .setBearing(cameraState.bearing.toFloat())
                .build()
    }
}
