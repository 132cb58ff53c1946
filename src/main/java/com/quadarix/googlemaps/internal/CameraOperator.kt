/*
 * Adapts the core camera interface onto one GoogleMap. Each method converts QuadaRix coordinates,
 * bounds or camera positions with the converter extensions, wraps them in a CameraUpdateFactory
 * update and passes it to moveCamera or animateCamera. Move calls change the camera at once, while
 * animate calls glide to the new view. Where a listener is accepted, an anonymous
 * CancelableCallback turns Google's onCancel and onFinish into CANCELLED and FINISHED events. The
 * class keeps no state besides the map, so every read reflects the map at the moment of the call.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.googlemaps.MPProjection
import com.quadarix.googlemaps.converters.toCameraPosition
import com.quadarix.googlemaps.converters.toLatLng
import com.quadarix.googlemaps.converters.toLatLngBounds
import com.quadarix.googlemaps.converters.toMPCameraPosition

/**
 * Adapts MPICameraOperator to a GoogleMap by converting QuadaRix types and forwarding them to
 * CameraUpdateFactory updates.
 */
internal class CameraOperator(private val googleMap: GoogleMap) : MPICameraOperator {
    /**
     * newLatLng changes only the camera target, so the current zoom is kept.
     */
    override fun animateCamera(latLng: MPLatLng) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng.toLatLng()))
    }

    /**
     * Converted again on every call rather than cached, so callers always see the live position.
     */
    override fun getCameraPosition(): MPCameraPosition {
        return googleMap.cameraPosition.toMPCameraPosition()
    }

    /**
     * A new MPProjection is built per call, and the zoom and maximum zoom passed to it are Float
     * values read now; a later camera change is not seen by an earlier instance.
     */
    override fun getProjection(): MPIProjection {
        return MPProjection(
            projection = googleMap.projection,
            mZoom = googleMap.cameraPosition.zoom,
            mMaxZoom = googleMap.maxZoomLevel
        )
    }

    override fun moveCamera(latLng: MPLatLng) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng.toLatLng()))
    }

    /**
     * A callback is always registered, even when the listener is null; it then reports nothing.
     * onCancel fires when the animation is stopped or interrupted by another camera change before
     * it ends.
     */
    override fun animateCamera(latLng: MPLatLng, cameraEventListener: MPCameraEventListener?) {
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLng(latLng.toLatLng()),
            object : GoogleMap.CancelableCallback {
                override fun onCancel() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.CANCELLED)
                }

                override fun onFinish() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                }

            }
        )
    }

    /**
     * Target and zoom are set in a single update, so there is no intermediate frame at the old
     * zoom.
     */
    override fun moveCamera(latLng: MPLatLng, zoom: Float) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng.toLatLng(), zoom))
    }

    /**
     * The duration is passed unchanged to Google Maps as milliseconds, which rejects a value that
     * is not strictly positive.
     */
    override fun animateCamera(latLng: MPLatLng, duration: Int, cameraEventListener: MPCameraEventListener?) {
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLng(latLng.toLatLng()),
            duration,
            object : GoogleMap.CancelableCallback {
                override fun onCancel() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.CANCELLED)
                }

                override fun onFinish() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                }

            }
        )
    }

    /**
     * This bounds update needs the map to be laid out already, because it fits the bounds to the
     * view size. A padding of 50 keeps the bounds 50 pixels inside each edge.
     */
    override fun moveCamera(mpLatLngBounds: MPLatLngBounds, padding: Int) {
        googleMap.moveCamera(
            CameraUpdateFactory.newLatLngBounds(mpLatLngBounds.toLatLngBounds(), padding)
        )
    }

    override fun animateCamera(latLng: MPLatLng, zoom: Float) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng.toLatLng(), zoom))
    }

    /**
     * Width and height stand in for the view size, so this variant also works before the map has
     * been laid out.
     */
    override fun moveCamera(mpLatLngBounds: MPLatLngBounds, width: Int, height: Int, padding: Int) {
        googleMap.moveCamera(
            CameraUpdateFactory.newLatLngBounds(
                mpLatLngBounds.toLatLngBounds(),
                width,
                height,
                padding
            )
        )
    }

    override fun animateCamera(mpLatLngBounds: MPLatLngBounds, padding: Int) {
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(mpLatLngBounds.toLatLngBounds(), padding)
        )
    }

    /**
     * Every field that the converted camera position carries is applied together in one jump.
     */
    override fun moveCamera(cameraPosition: MPCameraPosition) {
        googleMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(cameraPosition.toCameraPosition())
        )
    }

    override fun animateCamera(
        mpLatLngBounds: MPLatLngBounds,
        padding: Int,
        cameraEventListener: MPCameraEventListener?
    ) {
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(mpLatLngBounds.toLatLngBounds(), padding),
            object : GoogleMap.CancelableCallback {
                override fun onCancel() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.CANCELLED)
                }

                override fun onFinish() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                }

            }
        )
    }

    /**
     * Duration comes before padding here, while Google's call takes padding first. For example,
     * (bounds, 1000, 40, listener) gives 40 pixels of padding and a 1000 ms animation.
     */
    override fun animateCamera(
        mpLatLngBounds: MPLatLngBounds,
        duration: Int,
        padding: Int,
        cameraEventListener: MPCameraEventListener?
    ) {
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(mpLatLngBounds.toLatLngBounds(), padding),
            duration,
            object : GoogleMap.CancelableCallback {
                override fun onCancel() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.CANCELLED)
                }

                override fun onFinish() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                }

            }
        )
    }

    /**
     * With no callback there is no way to learn whether this animation finished or was cancelled.
     */
    override fun animateCamera(cameraPosition: MPCameraPosition) {
        googleMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(cameraPosition.toCameraPosition())
        )
    }

    override fun animateCamera(
        cameraPosition: MPCameraPosition,
        cameraEventListener: MPCameraEventListener?
    ) {
        googleMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(cameraPosition.toCameraPosition()),
            object : GoogleMap.CancelableCallback {
                override fun onCancel() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.CANCELLED)
                }

                override fun onFinish() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                }

            })
    }

    /**
     * Same event mapping as the other listener variants, with the same positive-duration rule as
     * the timed latitude/longitude animation.
     */
    override fun animateCamera(
        cameraPosition: MPCameraPosition,
        duration: Int,
        cameraEventListener: MPCameraEventListener?
    ) {
        googleMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(cameraPosition.toCameraPosition()),
            duration,
            object : GoogleMap.CancelableCallback {
                override fun onCancel() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.CANCELLED)
                }

                override fun onFinish() {
                    cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                }

            })
    }
}
