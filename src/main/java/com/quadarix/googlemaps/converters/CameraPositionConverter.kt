package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.CameraPosition
import com.quadarix.core.models.MPCameraPosition

/**
 * Copies bearing, target, tilt and zoom between the core and Google Maps camera types; both
 * directions carry the same four fields.
 */
object CameraPositionConverter {
    /**
     * Create a Google Maps camera position object
     *
     * @param mpCameraPosition Camera position object
     * @return Google Maps camera position object
     */
    @JvmStatic
    fun toCameraPosition(mpCameraPosition: MPCameraPosition): CameraPosition {
        // The target is converted with toLatLng, so latitude and longitude keep their values and
        // order.
        return CameraPosition.builder()
                .bearing(mpCameraPosition.bearing)
                .target(mpCameraPosition.target.toLatLng())
                .tilt(mpCameraPosition.tilt)
                .zoom(mpCameraPosition.zoom)
                .build()
    }

    /**
     * Create a camera position object
     *
     * @param cameraPosition Google Maps camera position object
     * @return Camera position object
     */
    @JvmStatic
    fun toMPCameraPosition(cameraPosition: CameraPosition): MPCameraPosition {
        // Builds a fresh core object; later changes to the Google camera position are not
        // reflected in it.
        return MPCameraPosition.Builder()
                .setBearing(cameraPosition.bearing)
                .setTarget(cameraPosition.target.toMPLatLng())
                .setTilt(cameraPosition.tilt)
                .setZoom(cameraPosition.zoom)
                .build()
    }
}
