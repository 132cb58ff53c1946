/*
 * Draws a route on a GoogleMap as a base polyline with optional start and end markers. It can also
 * animate a second polyline that grows along the route, and it can frame the camera on a list of
 * points. apply stores the colors, points and timing, then on the main dispatcher clears earlier
 * drawings and adds new ones. When animation is on, the shared ValueAnimator calls
 * onAnimationUpdate, which computes the partial line on the IO dispatcher and swaps it onto the
 * map on the main dispatcher. clear must run before the animator gets its listener again, since
 * clear strips all listeners and stops the animator.
 */
package com.quadarix.googlemaps.internal

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.SphericalUtil
import com.quadarix.core.MPCameraViewFitMode
import com.quadarix.core.MPFastSphericalUtils
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPIRouteRenderer.MPOnRouteMarkerClickedListener
import com.quadarix.core.MPPoint
import com.quadarix.core.MPViewModel
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.googlemaps.converters.toLatLngBounds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal
 * Renderer that draws routes in Google Maps
 */
internal class RouteRenderer(
    private val mMap: GoogleMap,
    activity: Context,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : MPIRouteRenderer, ValueAnimator.AnimatorUpdateListener {
    private var animated: Boolean = true
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    var onMarkerClickedListener: MPOnRouteMarkerClickedListener? = null
    private var routePolyline: Polyline? = null
    private var animatedPolyline: Polyline? = null
    /**
     * Width of the animated line only; apply sets it to animatedLineWidthDp when animating, while
     * the base line uses apply's own lineWidthDp parameter.
     */
    private var lineWidthDp: Int = 0
    private var primaryColor: Int = Color.BLUE
    private var secondaryColor = Color.MAGENTA
    /**
     * Pixels per dp, used to turn dp widths into pixels: 4 dp at density 2.75 gives 11.0,
     * truncated to 11 px.
     */
    private val density: Float = activity.resources.displayMetrics.density
    /**
     * onAnimationUpdate reads this on the IO dispatcher and works on a copy of it; apply replaces
     * it as a whole.
     */
    private var routePoints: List<MPPoint> = ArrayList()
    /**
     * One animator is reused across apply calls; its value from 0 to 1 is the share of the route
     * length the animated line covers.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private var animationDuration: Long = 1000


    @SuppressLint("MissingPermission")
    override fun apply(points: List<MPPoint>, primaryColor: Int, secondaryColor: Int, lineWidthDp: Int, animatedLineWidthDp: Int, animated: Boolean, repeatedly: Boolean, animationDuration: Long, startMarker: MPViewModel?, endMarker: MPViewModel?) {
        // The lock covers only storing the fields and launching; the launched block runs later on
        // the main dispatcher, outside the lock.
        synchronized(this) {
            this.animated = animated
            this.animationDuration = animationDuration
            this.routePoints = points
            this.primaryColor = primaryColor
            this.secondaryColor = secondaryColor

            CoroutineScope(mainDispatcher).launch {
                // Removes the previous route, markers and animated line and detaches the update
                // listener, so the listener added below is the only one registered.
                clear()
                // The base line at z-index 30500 sits just below the animated line at 30501, and
                // markers at 41000 draw above both.
                val polylineOptions: PolylineOptions = PolylineOptions()
                    .color(this@RouteRenderer.primaryColor)
                    .width((lineWidthDp * density).toInt().toFloat())
                    .geodesic(true)
                    .endCap(RoundCap())
                    .startCap(RoundCap())
                    .zIndex(30500f)

                points.forEach { point -> polylineOptions.add(LatLng(point.lat, point.lng)) }

                this@RouteRenderer.routePolyline = mMap.addPolyline(polylineOptions)
                // A non-null tag marks the base line as present; onAnimationUpdate draws only
                // while routePolyline carries it, so frames that arrive after clear nulls
                // routePolyline add nothing.
                this@RouteRenderer.routePolyline?.tag = "."


                // A marker is added only when a model is given; with null the field stays empty,
                // as clear left it.
                if (startMarker != null) {
                    this@RouteRenderer.startMarker?.remove()
                    this@RouteRenderer.startMarker = null
                    val markerOptions: MarkerOptions = MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(startMarker.image))
                        .position(LatLng(startMarker.anchor.lat, startMarker.anchor.lng))
                        .visible(true)
                        .zIndex(41000f)
                        .anchor(.5f, 0.5f)

                    this@RouteRenderer.startMarker = mMap.addMarker(markerOptions)
                    this@RouteRenderer.startMarker?.tag = "START_MARKER"
                }
                if (endMarker != null) {
                    this@RouteRenderer.endMarker?.remove()
                    this@RouteRenderer.endMarker = null
                    // The end marker is placed at the last route point, not at the model's anchor,
                    // so points must be non-empty here; the horizontal anchor of 0.1 puts that
                    // point near the image's left edge.
                    val markerOptions: MarkerOptions = MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(endMarker.image))
                        .position(LatLng(points.last().lat, points.last().lng))
                        .visible(true)
                        .zIndex(41000f)
                        .anchor(.1f, 0.5f)
                    this@RouteRenderer.endMarker = mMap.addMarker(markerOptions)
                    this@RouteRenderer.endMarker?.tag = "END_MARKER"

                }
                if (this@RouteRenderer.animated) {
                    this@RouteRenderer.lineWidthDp = animatedLineWidthDp

                    animator.apply {
                        duration = this@RouteRenderer.animationDuration
                        addUpdateListener(this@RouteRenderer)
                        // repeatCount is set on both branches because the animator is shared, so
                        // without this reset an INFINITE count from an earlier repeated call would
                        // carry over.
                        if (repeatedly) {
                            repeatMode = ValueAnimator.RESTART
                            repeatCount = ValueAnimator.INFINITE
                        } else {
                            repeatCount = 0
                        }
                        start()
                    }
                }
            }
        }
    }

    /**
     * Each reference is nulled after removal, so calling this twice removes nothing the second
     * time.
     */
    override fun clear() {
        animator.removeAllUpdateListeners()
        animator.cancel()
        startMarker?.remove()
        endMarker?.remove()
        routePolyline?.remove()
        animatedPolyline?.remove()
        startMarker = null
        endMarker = null
        routePolyline = null
        animatedPolyline = null
    }

    @SuppressLint("MissingPermission")
    override fun moveCamera(points: List<MPPoint>, animated: Boolean, durationMs: Int, tilt: Float, fitMode: MPCameraViewFitMode, paddingTopPx: Int, paddingBottomPx: Int, paddingLeftPx: Int, paddingRightPx: Int) {
        var minX: Double = Double.POSITIVE_INFINITY
        var minY: Double = Double.POSITIVE_INFINITY
        var maxX: Double = Double.NEGATIVE_INFINITY
        var maxY: Double = Double.NEGATIVE_INFINITY
        // Builds the box from the latitude extremes (minX, maxX) and the longitude extremes (minY,
        // maxY).
        points.forEach { point ->
            minX = minX.coerceAtMost(point.lat)
            minY = minY.coerceAtMost(point.lng)
            maxX = maxX.coerceAtLeast(point.lat)
            maxY = maxY.coerceAtLeast(point.lng)
        }
        val bounds = MPLatLngBounds(MPLatLng(minX, minY), MPLatLng(maxX, maxY))

        val cameraPosition: CameraPosition.Builder = CameraPosition.Builder()
        // The bearing stays at the map's current value unless there are at least two points, in
        // which case fitMode picks it.
        var bearing = mMap.cameraPosition.bearing
        if (points.size > 1) {
            val sphericalUtils = MPFastSphericalUtils(points.first().lat)
            val first = points.first()
            /**
             * Trying to obtain a point that is more than a meter away from start point,
             * falling back to the second point
             */
            val second = points.firstOrNull { point ->
                if (sphericalUtils.distance(first.latLng, point.latLng) > 1) {
                    return@firstOrNull true
                }
                false
            } ?: points[1]

            val last = points.last()
            when (fitMode) {
                // Faces from the first point toward the first one more than a meter away. For
                // example, if point 1 is 0.4 m from point 0 and point 2 is 5 m away, point 2 is
                // used.
                MPCameraViewFitMode.FIRST_STEP_ALIGNED -> bearing = sphericalUtils.bearing(first.latLng, second.latLng).toFloat()
                MPCameraViewFitMode.START_TO_END_ALIGNED -> bearing = sphericalUtils.bearing(first.latLng, last.latLng).toFloat()
                MPCameraViewFitMode.NORTH_ALIGNED -> bearing = 0f
            }
        }
        cameraPosition.tilt(tilt)
        cameraPosition.bearing(bearing)
        // a negative bearing swaps the top and bottom paddings
        if (bearing < 0) {
            mMap.setPadding(paddingLeftPx, paddingBottomPx, paddingRightPx, paddingTopPx)
        } else {
            mMap.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx)
        }
        // first position camera into given bounds with proper padding
        val preBearing = mMap.cameraPosition.bearing
        val preTilt = mMap.cameraPosition.tilt
        val preCamZoom = mMap.cameraPosition.zoom
        val prefTarget = mMap.cameraPosition.target
        // Moves to the bounds with a 200 px margin only so the map computes the zoom that fits
        // them under the current padding; that zoom is read on the next line.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(), 200))
        val newZoom = mMap.cameraPosition.zoom
        // we ROTATE back to previous rendering state
        val updatedPosition = CameraPosition.Builder()
            .bearing(preBearing)
            .target(prefTarget)
            .tilt(preTilt)
            .zoom(preCamZoom)
            .build()
        // Restores the camera saved before the fit, so the visible move below starts from the
        // previous view rather than from the intermediate fit.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(updatedPosition))
        // we MOVE to proper lat lng and zoom
        cameraPosition.target(bounds.toLatLngBounds().center)
        // The final camera uses the bounds center, the fitted zoom, and the bearing and tilt set
        // earlier; it is animated over durationMs or applied at once.
        cameraPosition.zoom(newZoom)
        if (animated) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()), durationMs, null)
        } else {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()))
        }
        // we revert paddings
        mMap.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx)
    }

    /**
     * Runs for each animator frame and builds the partial line off the main thread before handing
     * it to the main dispatcher.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        CoroutineScope(ioDispatcher).launch {
            val fraction = animation.animatedValue as Float
            val animatedPolylineOptions: PolylineOptions = PolylineOptions()
                .width((lineWidthDp * density).toInt().toFloat())
                .jointType(JointType.ROUND)
                .endCap(RoundCap())
                .startCap(RoundCap())
                .color(secondaryColor)
                .geodesic(true)
                .zIndex(30501f)
            // The points are copied into a new list so the two passes below work on one list even
            // if apply swaps routePoints meanwhile.
            val points: List<MPPoint> = java.util.ArrayList(routePoints)
            var totalDistance: Double = 0.0
            var prevPoint: MPPoint? = null
            points.forEach { point ->
                prevPoint?.let {
                    totalDistance += it.distanceTo(point)
                }
                prevPoint = point
            }
            // Example: segments of 100 and 300 give a total of 400; at fraction 0.5 the target is
            // 200.
            val targetDistance: Double = fraction * totalDistance
            var currentDistance = 0.0
            for ((i, point) in points.withIndex()) {
                when (i) {
                    0 -> animatedPolylineOptions.add(LatLng(point.lat, point.lng))
                    else -> {
                        // At fraction 1f every point is added, so the last frame matches the full
                        // route whatever rounding the distance sum has.
                        if (fraction == 1f) {
                            animatedPolylineOptions.add(LatLng(point.lat, point.lng))
                            continue
                        }
                        val prePoint = points[i - 1]
                        val distance = currentDistance + prePoint.distanceTo(point)
                        // Continuing the example: the first segment reaches 100, not past 200, so
                        // point 1 is added and currentDistance becomes 100; the second reaches
                        // 400, past 200, so the line ends 100 along it from point 1 and the loop
                        // stops.
                        if (distance > targetDistance) {
                            val backDistance = targetDistance - currentDistance
                            val angle = prePoint.angleBetween(point)
                            val intermediate = SphericalUtil.computeOffset(LatLng(prePoint.lat, prePoint.lng), backDistance, angle)
                            animatedPolylineOptions.add(intermediate)
                            break
                        } else {
                            animatedPolylineOptions.add(LatLng(point.lat, point.lng))
                            currentDistance += prePoint.distanceTo(point)
                        }
                    }
                }
            }

            withContext(mainDispatcher) {
                if (routePolyline?.tag != null) {
                    // The new line is added before the old one is removed, so the animated line is
                    // replaced rather than briefly missing.
                    val polyline = mMap.addPolyline(animatedPolylineOptions)
                    animatedPolyline?.remove()
                    animatedPolyline = polyline
                }
            }
        }
    }

    override fun setOnRouteMarkerClickedListener(listener: MPOnRouteMarkerClickedListener?) {
        onMarkerClickedListener = listener
    }

}
