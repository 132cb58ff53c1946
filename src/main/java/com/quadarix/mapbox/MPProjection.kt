/*
 * Converts between screen pixels and map coordinates and reports zoom for core code by asking the
 * Mapbox map and view directly, with no copy of camera values kept here. getVisibleRegion combines
 * four pixel lookups at the view's corners with bounds computed from the current camera.
 */
package com.quadarix.mapbox

import android.graphics.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.core.models.MPVisibleRegion
import com.quadarix.mapbox.converters.toMPLatLng
import com.quadarix.mapbox.converters.toPoint

/**
 * Reads the map's camera at each call, so it follows later camera moves. QuadaRix zoom levels are
 * one above the Mapbox ones.
 */
class MPProjection(map: MapboxMap, mapView: MapView) : MPIProjection {

    private val map: MapboxMap = map
    private val mapView: MapView = mapView

    /**
     * The Mapbox zoom, without the QuadaRix offset.
     */
    override fun getNativeZoom(): Float {
        return map.cameraState.zoom.toFloat()
    }

    override fun getZoom(): Float {
        // Adds the offset, so a Mapbox zoom of 15.0 is reported as 16.0.
        return (map.cameraState.zoom + 1).toFloat()
    }

    override fun getMaxZoom(): Float {
        // Applies the same offset to the max zoom from the map's bounds options, so 22 becomes 23.
        return (map.getBounds().maxZoom + 1).toFloat()
    }

    override fun fromScreenLocation(point: Point): MPLatLng {
        return map.coordinateForPixel(ScreenCoordinate(point.x.toDouble(), point.y.toDouble())).toMPLatLng()
    }

    override fun toScreenLocation(latLng: MPLatLng): Point {
        val screenCoordinate = map.pixelForCoordinate(latLng.toPoint())
        // Pixel values are truncated to whole pixels, so 10.9 becomes 10.
        return Point(screenCoordinate.x.toInt(), screenCoordinate.y.toInt())
    }

    /**
     * The corners are the view's corners; the bounds enclose what the current camera shows.
     */
    override fun getVisibleRegion(): MPVisibleRegion {
        // The view's size in pixels gives the far corners; before layout both are 0, so every
        // corner maps to the top-left pixel.
        val width = mapView.width.toDouble()
        val height = mapView.height.toDouble()
        val cameraState = map.cameraState
        // The camera options copy every camera field, including padding, pitch and bearing, so the
        // bounds match what is currently shown.
        val bounds = map.coordinateBoundsForCamera(
                CameraOptions.Builder()
                        .center(cameraState.center)
                        .padding(cameraState.padding)
                        .zoom(cameraState.zoom)
                        .bearing(cameraState.bearing)
                        .pitch(cameraState.pitch)
                        .build()
        )
        // Corners are passed top-left, top-right, bottom-left, bottom-right, then the bounds as
        // southwest and northeast.
        return MPVisibleRegion(
                map.coordinateForPixel(ScreenCoordinate(0.0, 0.0)).toMPLatLng(),
                map.coordinateForPixel(ScreenCoordinate(width, 0.0)).toMPLatLng(),
                map.coordinateForPixel(ScreenCoordinate(0.0, height)).toMPLatLng(),
                map.coordinateForPixel(ScreenCoordinate(width, height)).toMPLatLng(),
                MPLatLngBounds(bounds.southwest.toMPLatLng(), bounds.northeast.toMPLatLng())
        )
    }
}
