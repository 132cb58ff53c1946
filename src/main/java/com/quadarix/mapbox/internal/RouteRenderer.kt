/*
 * Draws a route on a Mapbox map as two line layers: a static line for the whole route and an
 * animated line that grows from the start toward the end. apply stores the points and colors,
 * creates or recolors the two GeoJSON sources and their layers, writes the static line and the
 * markers, then either starts a shared ValueAnimator or empties the animated line. Each animator
 * frame reaches onAnimationUpdate, which measures the route, cuts it at the animated fraction of
 * its length with computeOffset, and pushes the shortened line to the animated source on the main
 * thread. moveCamera fits the camera to the points' bounding box with a bearing chosen by the fit
 * mode, and clear cancels the animation and removes both layers and sources.
 */
package com.quadarix.mapbox.internal

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.animation.AccelerateDecelerateInterpolator
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.quadarix.core.MPCameraViewFitMode
import com.quadarix.core.MPFastSphericalUtils
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPPoint
import com.quadarix.core.MPViewModel
import com.quadarix.mapbox.converters.toPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Implements the route renderer interface and is also the update listener of its own animator, so
 * apply registers this object on the animator and each frame arrives in onAnimationUpdate.
 */
internal class RouteRenderer(mMap: MapProvider) : MPIRouteRenderer, ValueAnimator.AnimatorUpdateListener {

    val mapProvider = mMap
    /**
     * Replaced by each apply call and read on every animation frame, which copies it before
     * measuring.
     */
    var routePoints: MutableList<MPPoint> = mutableListOf()
    private var primaryColor: Int = Color.BLUE
    private var secondaryColor: Int = Color.MAGENTA
    /**
     * Checked on each frame before writing to the animated source, so frames still pending after a
     * non-animated apply leave that source untouched.
     */
    private var animated: Boolean = true
    /**
     * A single animator is reused across apply calls, so apply resets its listener and repeat
     * settings for each route.
     */
    private var animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    /**
     * Called by onStartMarkerClick and onEndMarkerClick; null means clicks are ignored.
     */
    var mRouteMarkerClickListener: MPIRouteRenderer.MPOnRouteMarkerClickedListener? = null

    /**
     * Apply a route to the map.
     *
     * @param points a list of coordinates that define the route.
     * @param primaryColor the color of the static line representing the route.
     * @param secondaryColor the color of the animated line representing a section of the route.
     * @param animated whether to animate along the route.
     * @param repeat whether to animate the route from beginning to end continuously.
     * @param startViewModel the view model shown as the route start.
     * @param endViewModel the view model shown as the route end.
     */
    override fun apply(
        points: MutableList<MPPoint>,
        primaryColor: Int,
        secondaryColor: Int,
        bgWidth: Int,
        fgWidth: Int,
        animated: Boolean,
        repeat: Boolean,
        animationDuration: Long,
        startViewModel: MPViewModel?,
        endViewModel: MPViewModel?
    ) {
        this.routePoints = points
        this.primaryColor = primaryColor
        this.secondaryColor = secondaryColor
        this.animated = animated

        // Sources and layers are only created when both the map and its style are loaded; with no
        // style the method still converts the points, adds markers and starts or cancels the
        // animator.
        mapProvider.map?.style?.let { mapboxMapStyle ->
            if (mapboxMapStyle.getSource(Sources.ANIMATED_ROUTE) == null) {
                mapboxMapStyle.addSource(
                    geoJsonSource(Sources.ANIMATED_ROUTE)
                )
            }
            if (mapboxMapStyle.getLayer("animatedRouteLayer") == null) {
                val animatedRouteLayer = lineLayer("animatedRouteLayer", Sources.ANIMATED_ROUTE) {
                    lineColor(secondaryColor)
                    lineWidth(fgWidth.toDouble())
                    lineJoin(LineJoin.ROUND)
                    lineCap(LineCap.ROUND)
                }
                // The moving line is placed above the layer with id "wallLayer" in the style.
                mapboxMapStyle.addLayerAbove(animatedRouteLayer, "wallLayer")
            } else {
                (mapboxMapStyle.getLayer("animatedRouteLayer") as LineLayer?)?.lineColor(secondaryColor)
            }
            if (mapboxMapStyle.getSource(Sources.STATIC_ROUTE) == null) {
                mapboxMapStyle.addSource(
                    geoJsonSource(Sources.STATIC_ROUTE)
                )
            }
            if (mapboxMapStyle.getLayer("staticRouteLayer") == null) {
                val staticRouteLayer = lineLayer("staticRouteLayer", Sources.STATIC_ROUTE) {
                    lineColor(primaryColor)
                    lineWidth(bgWidth.toDouble())
                    lineJoin(LineJoin.ROUND)
                    lineCap(LineCap.ROUND)
                }
                // Placed under the animated layer so the secondary-colored section is drawn on top
                // of the full route.
                mapboxMapStyle.addLayerBelow(staticRouteLayer, "animatedRouteLayer")
            } else {
                (mapboxMapStyle.getLayer("staticRouteLayer") as LineLayer?)?.lineColor(primaryColor)
            }
        }
        val linePoints = ArrayList<Point>()
        points.forEach {
            linePoints.add(it.latLng.toPoint())
        }
        // The static source holds the whole route as one LineString and is written once per apply,
        // not per frame.
        mapProvider.map?.style?.let { mapboxMapStyle ->
            (mapboxMapStyle.getSource(Sources.STATIC_ROUTE) as GeoJsonSource?)?.let { geoJsonSource ->
                val feature = Feature.fromGeometry(LineString.fromLngLats(linePoints))
                geoJsonSource.feature(feature)
            }
        }
        mapProvider.addRouteMarkers(startViewModel, endViewModel)
        if (animated) {
            // The duration comes from the animationDuration argument.
            animator.duration = animationDuration
            animator.interpolator = AccelerateDecelerateInterpolator()
            // The listener is removed before it is added, so it is registered only once.
            animator.removeUpdateListener(this)
            animator.addUpdateListener(this)
            // When repeat is false, the repeat count is reset so the animation runs once.
            if (repeat) {
                animator.repeatMode = ValueAnimator.RESTART
                animator.repeatCount = ValueAnimator.INFINITE
            } else {
                animator.repeatCount = 0
            }
            // Starting through the Main dispatcher keeps the animator on the main looper thread
            // even when apply is called from another thread.
            CoroutineScope(Dispatchers.Main).launch {
                animator.start()
            }
        } else {
            // Without animation the animator is stopped and the animated source gets an empty
            // LineString, so only the static line remains visible.
            animator.cancel()
            mapProvider.map?.style?.getSourceAs<GeoJsonSource>(Sources.ANIMATED_ROUTE)
                ?.feature(Feature.fromGeometry(LineString.fromLngLats(ArrayList<Point>())))
        }
    }

    override fun clear() {
        // Each layer is removed before the source it reads from.
        animator.cancel()
        mapProvider.map?.style?.removeStyleLayer("animatedRouteLayer")
        mapProvider.map?.style?.removeStyleSource(Sources.ANIMATED_ROUTE)
        mapProvider.map?.style?.removeStyleLayer("staticRouteLayer")
        mapProvider.map?.style?.removeStyleSource(Sources.STATIC_ROUTE)
        // Passes null for both markers, the same call apply uses to set them.
        mapProvider.addRouteMarkers(null, null)
    }

    override fun moveCamera(
        points: MutableList<MPPoint>,
        animate: Boolean,
        durationMs: Int,
        tilt: Float,
        fitMode: MPCameraViewFitMode,
        top: Int,
        bottom: Int,
        start: Int,
        end: Int
    ) {
        // convertedPoints is only used for the bounding box; the bearings below use the MPPoint
        // list directly.
        val convertedPoints = ArrayList<Point>()
        points.forEach {
            convertedPoints.add(Point.fromLngLat(it.lng, it.lat))
        }
        // Starting from opposite infinities lets the first point set all four limits; e.g. points
        // (lng 10, lat 50) and (lng 12, lat 48) give southwest (10, 48) and northeast (12, 50).
        var maxLng = Double.NEGATIVE_INFINITY
        var minLng = Double.POSITIVE_INFINITY
        var minLat = Double.POSITIVE_INFINITY
        var maxLat = Double.NEGATIVE_INFINITY
        for (point in convertedPoints) {
            minLat = minLat.coerceAtMost(point.latitude())
            minLng = minLng.coerceAtMost(point.longitude())
            maxLat = maxLat.coerceAtLeast(point.latitude())
            maxLng = maxLng.coerceAtLeast(point.longitude())
        }
        val bounds = CoordinateBounds(Point.fromLngLat(minLng, minLat), Point.fromLngLat(maxLng, maxLat))
        // Keeps the current camera bearing unless there are at least two points and a fit mode
        // below replaces it; null when the map is absent.
        var bearing = mapProvider.map?.cameraState?.bearing
        if (points.size > 1) {
            val utils = MPFastSphericalUtils(points.first().lat)
            val begin = points.first()
            // Falls back to the second point when no point passes the distance threshold.
            var secondStep = points[1]

            for (point: MPPoint in points) {
                // First point that lies more than 1 away from the start
                if (utils.distance(begin.latLng, point.latLng) > 1.0) {
                    secondStep = point
                    break
                }
            }
            val finish = points.last()

            when (fitMode) {
                MPCameraViewFitMode.FIRST_STEP_ALIGNED -> {
                    bearing = utils.bearing(begin.latLng, secondStep.latLng)
                }

                MPCameraViewFitMode.START_TO_END_ALIGNED -> {
                    bearing = utils.bearing(begin.latLng, finish.latLng)
                }

                MPCameraViewFitMode.NORTH_ALIGNED -> {
                    bearing = 0.0
                }
            }
        }
        // EdgeInsets takes top, left, bottom, right, so start pads the left edge and end the right
        // edge.
        val insets = EdgeInsets(
            top.toDouble(),
            start.toDouble(),
            bottom.toDouble(),
            end.toDouble()
        )
        // Fits the bounds inside the padded view at the chosen bearing and tilt; null when there
        // is no map, in which case the camera is not moved.
        val newCamOps = mapProvider.map?.cameraForCoordinateBounds(bounds, insets, bearing, tilt.toDouble())
        if (newCamOps != null) {
            if (animate) {
                // flyTo animates over durationMs; otherwise the camera jumps straight to the new
                // position.
                mapProvider.map?.flyTo(
                    newCamOps,
                    MapAnimationOptions
                        .Builder()
                        .duration(durationMs.toLong())
                        .build()
                )
            } else {
                mapProvider.map?.setCamera(newCamOps)
            }
        }
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Measuring and cutting the route runs on Dispatchers.IO, and only the source update
        // returns to Main.
        CoroutineScope(Dispatchers.IO).launch {
            // The animator runs from 0 to 1, so fraction is the share of the route length to draw.
            val fraction: Float = (animation.animatedValue as Float)

            // Snapshot so both passes see the same points even if apply replaces routePoints
            // meanwhile.
            val points: ArrayList<MPPoint> = ArrayList(routePoints)
            val newRoute = ArrayList<Point>()
            var totalRouteDistance = 0.0

            // Total length of the route.
            var prevRoutePoint: MPPoint? = null
            points.forEach {
                prevRoutePoint?.let { point ->
                    totalRouteDistance += point.distanceTo(it)
                }
                prevRoutePoint = it
            }
            // Length of the route that is drawn at the current animation fraction.
            val factoredDist = fraction * totalRouteDistance

            var distance = 0.0
            prevRoutePoint = null
            // Trace with segments A-B of 100 and B-C of 50 at fraction 0.5, so factoredDist is 75:
            // A is added at index 0; at index 1 nextDistance is 100, above 75, so computeOffset
            // moves 75 from A toward B and the loop stops, leaving [A, point 75 along A-B]. At
            // fraction 0 the result is [A, A].
            for (index in points.indices) {
                val point = points[index]
                // At fraction exactly 1 every point is added as is, drawing the full route without
                // the distance math.
                if (index != 0 && fraction != 1.0f) {
                    val before = points[index - 1]
                    val nextDistance = before.distanceTo(point) + distance
                    // Stop at the segment that reaches past the length to draw.
                    if (nextDistance > factoredDist) {
                        val fromPoint = Point.fromLngLat(before.lng, before.lat)
                        val mapGlJsOffsetLatLng = computeOffset(
                            fromPoint,
                            factoredDist - distance,
                            before.angleBetween(point)
                        )

                        // End the line part way along this segment.
                        newRoute.add(mapGlJsOffsetLatLng)
                        // Finish the loop, we know what the new line string should look like.
                        break
                    } else {
                        newRoute.add(Point.fromLngLat(point.lng, point.lat))
                        // distance accumulates the lengths of segments already drawn in full.
                        distance = nextDistance
                    }
                } else {
                    newRoute.add(Point.fromLngLat(point.lng, point.lat))
                }
            }

            CoroutineScope(Dispatchers.Main).launch {
                mapProvider.map?.style?.takeIf { animated }?.let { mapboxMapStyle ->
                    val animatedSource = mapboxMapStyle.getSourceAs<GeoJsonSource>(Sources.ANIMATED_ROUTE)
                    // Each frame replaces the whole animated LineString rather than appending to
                    // it.
                    val feature = Feature.fromGeometry(LineString.fromLngLats(newRoute))
                    animatedSource?.feature(feature)
                }
            }
        }
    }

    /**
     * Returns a point at a given distance from another point in a given direction.
     * @param from the point from where we are finding the offset.
     * @param distance the distance from the point (in meters).
     * @param heading the direction of the distance (in degrees).
     * @return the offset coordinates (lon, lat).
     */
    private fun computeOffset(from: Point, distance: Double, heading: Double): Point {
        // Dividing the distance by 6378137 meters gives the arc as an angle in radians; the sine
        // and cosine terms below then find the destination by spherical trigonometry.
        var mutableDistance = distance / 6378137
        var mutableHeading = heading
        mutableHeading = Math.toRadians(mutableHeading)
        val fromLatitude = Math.toRadians(from.latitude())
        val fromLongitude = Math.toRadians(from.longitude())
        val cosDistance = cos(mutableDistance)
        val sinDistance = sin(mutableDistance)
        val sinFromLatitude = sin(fromLatitude)
        val cosFromLatitude = cos(fromLatitude)
        val sinLatitude =
            cosDistance * sinFromLatitude + sinDistance * cosFromLatitude * cos(mutableHeading)
        val dLongitude =
            atan2(
                sinDistance * cosFromLatitude * sin(mutableHeading),
                cosDistance - sinFromLatitude * sinLatitude
            )
        val toLongitude = fromLongitude + dLongitude
        val toLatitude = asin(sinLatitude)
        // Inputs and outputs are in degrees; only the internal math uses radians.
        return Point.fromLngLat(Math.toDegrees(toLongitude), Math.toDegrees(toLatitude))
    }

    fun onStartMarkerClick() {
        // Reports the fixed id "START_MARKER"; nothing happens when no listener is set.
        mRouteMarkerClickListener?.onRouteMarkerClicked("START_MARKER")
    }

    fun onEndMarkerClick() {
        // Same as onStartMarkerClick but with "END_MARKER".
        mRouteMarkerClickListener?.onRouteMarkerClicked("END_MARKER")
    }

    override fun setOnRouteMarkerClickedListener(listener: MPIRouteRenderer.MPOnRouteMarkerClickedListener?) {
        // Passing null stops click reporting.
        mRouteMarkerClickListener = listener
    }
}
