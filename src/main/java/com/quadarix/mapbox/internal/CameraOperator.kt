/*
 * Translates QuadaRix camera requests into Mapbox camera changes on the wrapped MapboxMap. Each
 * move or animate overload builds a CameraOptions, either directly from a point or camera position
 * or by asking the map to fit coordinate bounds. It then hands the options to setCamera for an
 * instant jump or to flyTo for an animated one. Every request folds in the MapProvider padding,
 * read at call time, so a padding change affects only later calls. Overloads that take a listener
 * bridge Android Animator callbacks to MPCameraEvent values, and the class keeps no state beyond
 * its three constructor references.
 */
package com.quadarix.mapbox.internal

import android.animation.Animator
import android.util.DisplayMetrics

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.mapbox.MPProjection
import com.quadarix.mapbox.converters.toCoordinateBounds
import com.quadarix.mapbox.converters.toPoint
import com.quadarix.mapbox.converters.internal.CameraStateConverter

/**
 * Responsible for several camera animations.
 */
internal class CameraOperator(
    private val mMap: MapboxMap,
    private val mMapView: MapView,
    private val mProvider: MapProvider
) : MPICameraOperator {

    /**
     * Animates to latLng with flyTo's default animation options and sets no zoom, bearing or
     * pitch. A null latLng yields a null center, so the options then carry only the provider
     * padding.
     */
    public override fun animateCamera(latLng: MPLatLng?) {
        val latLngPoint = latLng?.toPoint()
        val animateCameraPlus1 = CameraOptions.Builder().center(latLngPoint).padding(mProvider.padding).build()
        mMap.flyTo(animateCameraPlus1)
    }

    /**
     * Gets the cameraPosition property.
     */
    public override fun getCameraPosition(): MPCameraPosition {
        // Reads the live Mapbox camera state and converts it to the QuadaRix model on each
        // call.
        return CameraStateConverter.toMPCameraPosition(mMap.cameraState)
    }

    /**
     * Builds a new MPProjection around the map and view on each call, so callers never share an
     * instance.
     */
    public override fun getProjection(): MPIProjection {
        return MPProjection(mMap, mMapView)
    }

    /**
     * Instant counterpart of the single-argument animateCamera. It builds the same options and
     * applies them through setCamera, with no animation and no events.
     */
    public override fun moveCamera(latLng: MPLatLng?) {
        val latLngPoint = latLng?.toPoint()
        val moveCameraPlus1 = CameraOptions.Builder().center(latLngPoint).padding(mProvider.padding).build()
        mMap.setCamera(moveCameraPlus1)
    }

    /**
     * Targets the same camera as the single-argument animateCamera but reports progress. Start
     * sends MOVE_STARTED_API_ANIMATION, a normal end sends FINISHED and a cancellation sends
     * MOVE_CANCELLED. Android's Animator calls onAnimationEnd after onAnimationCancel, so a
     * cancelled flight reports MOVE_CANCELLED and then FINISHED. A null listener is tolerated
     * through the safe calls.
     */
    public override fun animateCamera(latLng: MPLatLng?, cameraEventListener: MPCameraEventListener?) {
        val latLngPoint = latLng?.toPoint()
        val animateCameraPlus1 = CameraOptions.Builder().center(latLngPoint).padding(mProvider.padding).build()
        val animator =
            MapAnimationOptions.Builder()
                .animatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator) {
                        cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
                    }

                    override fun onAnimationEnd(p0: Animator) {
                        cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                    }

                    override fun onAnimationCancel(p0: Animator) {
                        cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
                    }

                    // Repeats are not reported to the listener.
                    override fun onAnimationRepeat(p0: Animator) {
                    }
                })
                .build()
        mMap.flyTo(animateCameraPlus1, animator)
    }

    /**
     * Centers and zooms instantly. For example, zoom 17f becomes 16.0 in the CameraOptions.
     */
    public override fun moveCamera(latLng: MPLatLng?, zoom: Float) {
        val latLngPoint = latLng?.toPoint()
        // Mapbox zoom levels are one below the QuadaRix zoom levels
        val oneLessZoom = zoom.toDouble() - 1
        val moveCameraPlus1 = CameraOptions.Builder().center(latLngPoint).zoom(oneLessZoom).padding(mProvider.padding).build()
        mMap.setCamera(moveCameraPlus1)
    }

    /**
     * Fits the bounds instantly. offsetInsets adds the caller's padding to every side of the
     * provider padding before the map computes the fitting camera. A null bounds returns without
     * touching the camera.
     */
    public override fun moveCamera(mpLatLngBounds: MPLatLngBounds?, padding: Int) {
        if (mpLatLngBounds != null) {
            val coordinateBounds = mpLatLngBounds.toCoordinateBounds()
            val startCamera = mMap.cameraForCoordinateBounds(coordinateBounds, mProvider.padding.offsetInsets(padding.toDouble()))
            mMap.setCamera(startCamera)
        }
    }

    /**
     * Fits the bounds as if into a centered box of width by height pixels, turning half the
     * leftover screen space on each axis into extra inset on top of the provider padding and
     * padding. With a 1080x2400 screen, width 1000, height 2000, padding 20 and zero provider
     * padding, the top and bottom insets are 200+20=220 and the left and right insets are
     * 40+20=60. The halving is integer division, so an odd leftover drops a pixel. A box larger
     * than the screen makes that term negative.
     */
    public override fun moveCamera(mpLatLngBounds: MPLatLngBounds?, width: Int, height: Int, padding: Int) {
        if (mpLatLngBounds != null) {
            // Takes the display size from the view's resources, not the size of the view itself.
            val metrics: DisplayMetrics = mMapView.resources.displayMetrics
            val coordinateBounds = mpLatLngBounds.toCoordinateBounds()
            val startCamera =
                mMap.cameraForCoordinateBounds(
                    coordinateBounds,
                    EdgeInsets(
                        mProvider.padding.top + (metrics.heightPixels - height) / 2 + padding,
                        mProvider.padding.left + (metrics.widthPixels - width) / 2 + padding,
                        mProvider.padding.bottom + (metrics.heightPixels - height) / 2 + padding,
                        mProvider.padding.right + (metrics.widthPixels - width) / 2 + padding
                    )
                )
            mMap.setCamera(startCamera)
        }
    }

    /**
     * Applies all four fields of the position at once: target as center, zoom minus one (12f
     * becomes 11.0), bearing, and tilt as the Mapbox pitch. A null position does nothing.
     */
    public override fun moveCamera(cameraPosition: MPCameraPosition?) {
        if (cameraPosition != null) {
            val startCamera =
                CameraOptions.Builder()
                    .center((cameraPosition.target).toPoint())
                    .zoom(cameraPosition.zoom.toDouble() - 1)
                    .bearing(cameraPosition.bearing.toDouble())
                    .pitch(cameraPosition.tilt.toDouble())
                    .padding(mProvider.padding)
                    .build()
            mMap.setCamera(startCamera)
        }
    }

    /**
     * Works like the two-argument listener overload but adds an explicit flight duration,
     * converted from Int to Long. Animator durations are in milliseconds.
     */
    public override fun animateCamera(latLng: MPLatLng?, duration: Int, cameraEventListener: MPCameraEventListener?) {
        val latLngPoint = latLng?.toPoint()
        val animateCameraPlus1 = CameraOptions.Builder().center(latLngPoint).padding(mProvider.padding).build()
        val animator =
            MapAnimationOptions.Builder()
                .duration(duration.toLong())
                .animatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator) {
                        cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
                    }

                    override fun onAnimationEnd(p0: Animator) {
                        cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                    }

                    override fun onAnimationCancel(p0: Animator) {
                        cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
                    }

                    override fun onAnimationRepeat(p0: Animator) {
                    }
                })
                .build()
        mMap.flyTo(animateCameraPlus1, animator)
    }

    /**
     * Animated counterpart of moveCamera(latLng, zoom), with the same minus-one zoom shift and no
     * listener.
     */
    public override fun animateCamera(latLng: MPLatLng?, zoom: Float) {
        val latLngPoint = latLng?.toPoint()
        val oneLessZoom = zoom.toDouble() - 1
        val moveCameraPlus1 = CameraOptions.Builder().center(latLngPoint).zoom(oneLessZoom).padding(mProvider.padding).build()
        mMap.flyTo(moveCameraPlus1)
    }

    /**
     * Computes the fitted camera exactly as moveCamera(bounds, padding) does, then flies there
     * with default animation options.
     */
    public override fun animateCamera(mpLatLngBounds: MPLatLngBounds?, padding: Int) {
        if (mpLatLngBounds != null) {
            val bounds = mpLatLngBounds.toCoordinateBounds()
            val animateCameraPlus1 = mMap.cameraForCoordinateBounds(bounds, mProvider.padding.offsetInsets(padding.toDouble()))
            mMap.flyTo(animateCameraPlus1)
        }
    }

    /**
     * Fits the bounds with the same insets as above and sends listener events as
     * animateCamera(latLng, listener) does. A null bounds sends no event at all, so a listener
     * waiting for FINISHED gets no reply.
     */
    public override fun animateCamera(mpLatLngBounds: MPLatLngBounds?, padding: Int, cameraEventListener: MPCameraEventListener?) {
        if (mpLatLngBounds != null) {
            val bounds = mpLatLngBounds.toCoordinateBounds()
            val panCamera = mMap.cameraForCoordinateBounds(bounds, mProvider.padding.offsetInsets(padding.toDouble()))
            val animator =
                MapAnimationOptions.Builder()
                    .animatorListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
                        }

                        override fun onAnimationEnd(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                        }

                        override fun onAnimationCancel(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
                        }

                        override fun onAnimationRepeat(p0: Animator) {
                        }
                    })
                    .build()
            mMap.flyTo(panCamera, animator)
        }
    }

    /**
     * Adds an explicit duration to the previous overload. Duration comes before padding here,
     * unlike in the three-argument bounds overloads.
     */
    public override fun animateCamera(mpLatLngBounds: MPLatLngBounds?, duration: Int, padding: Int, cameraEventListener: MPCameraEventListener?) {
        if (mpLatLngBounds != null) {
            val bounds = mpLatLngBounds.toCoordinateBounds()
            val panCamera = mMap.cameraForCoordinateBounds(bounds, mProvider.padding.offsetInsets(padding.toDouble()))
            val animator =
                MapAnimationOptions.Builder()
                    .duration(duration.toLong())
                    .animatorListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
                        }

                        override fun onAnimationEnd(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                        }

                        override fun onAnimationCancel(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
                        }

                        override fun onAnimationRepeat(p0: Animator) {
                        }
                    })
                    .build()
            mMap.flyTo(panCamera, animator)
        }
    }

    /**
     * Animated counterpart of moveCamera(cameraPosition), with the same field mapping and the same
     * zoom shift.
     */
    public override fun animateCamera(cameraPosition: MPCameraPosition?) {
        if (cameraPosition != null) {
            val panCamera =
                CameraOptions.Builder()
                    .center((cameraPosition.target).toPoint())
                    .zoom(cameraPosition.zoom.toDouble() - 1)
                    .bearing(cameraPosition.bearing.toDouble())
                    .pitch(cameraPosition.tilt.toDouble())
                    .padding(mProvider.padding)
                    .build()
            mMap.flyTo(panCamera)
        }
    }

    /**
     * Flies to the position and sends listener events. A null position returns before any listener
     * call.
     */
    public override fun animateCamera(cameraPosition: MPCameraPosition?, cameraEventListener: MPCameraEventListener?) {
        if (cameraPosition != null) {
            val panCamera =
                CameraOptions.Builder()
                    .center((cameraPosition.target).toPoint())
                    .zoom(cameraPosition.zoom.toDouble() - 1)
                    .bearing(cameraPosition.bearing.toDouble())
                    .pitch(cameraPosition.tilt.toDouble())
                    .padding(mProvider.padding)
                    .build()
            val animator =
                MapAnimationOptions.Builder()
                    .animatorListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
                        }

                        override fun onAnimationEnd(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                        }

                        override fun onAnimationCancel(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
                        }

                        override fun onAnimationRepeat(p0: Animator) {
                        }
                    })
                    .build()
            mMap.flyTo(panCamera, animator)
        }
    }

    /**
     * Works like the previous overload but adds an explicit duration in milliseconds.
     */
    public override fun animateCamera(cameraPosition: MPCameraPosition?, duration: Int, cameraEventListener: MPCameraEventListener?) {
        if (cameraPosition != null) {
            val panCamera =
                CameraOptions.Builder()
                    .center((cameraPosition.target).toPoint())
                    .zoom(cameraPosition.zoom.toDouble() - 1)
                    .bearing(cameraPosition.bearing.toDouble())
                    .pitch(cameraPosition.tilt.toDouble())
                    .padding(mProvider.padding)
                    .build()
            val animator =
                MapAnimationOptions.Builder()
                    .duration(duration.toLong())
                    .animatorListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
                        }

                        override fun onAnimationEnd(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.FINISHED)
                        }

                        override fun onAnimationCancel(p0: Animator) {
                            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
                        }

                        override fun onAnimationRepeat(p0: Animator) {
                        }
                    })
                    .build()
            mMap.flyTo(panCamera, animator)
        }
    }

    /**
     * Grows each side of these insets by offset and returns a new EdgeInsets, leaving the receiver
     * as it was. For example, (10, 0, 10, 0) with offset 16 gives (26, 16, 26, 16). The argument
     * order is top, left, bottom, right, matching the EdgeInsets constructor.
     */
    private fun EdgeInsets.offsetInsets(offset: Double): EdgeInsets = EdgeInsets(this.top + offset, this.left + offset, this.bottom + offset, this.right + offset)
}
