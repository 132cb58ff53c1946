package com.quadarix.mapbox.converters

import com.mapbox.geojson.Point
import com.quadarix.core.models.MPLatLng

/**
 * Point conversions between the core lat/lng and the GeoJSON point Mapbox uses; a GeoJSON point
 * is written longitude first.
 */
object LatLngConverter {
    /**
     * Converts a MPLatLng to a GeoJSON point
     *
     * @param latLng MPLatLng object
     * @return GeoJSON point, e.g. MPLatLng(55.0, 12.0) becomes Point.fromLngLat(12.0, 55.0)
     */
    @JvmStatic
    fun toPoint(latLng: MPLatLng): Point {
        // Point.fromLngLat takes longitude first. Swapping the arguments would still compile but
        // put the point somewhere else.
        return Point.fromLngLat(latLng.lng, latLng.lat)
    }

    /**
     * Converts a GeoJSON point to a MPLatLng
     *
     * @param point GeoJSON point
     * @return MPLatLng object
     */
    @JvmStatic
    fun toMPLatLng(point: Point): MPLatLng {
        // Any altitude on the point is dropped.
        return MPLatLng(point.latitude(), point.longitude())
    }
}
