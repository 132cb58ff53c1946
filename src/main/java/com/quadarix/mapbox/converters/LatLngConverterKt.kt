@file:JvmName("LatLngConverterKt")

package com.quadarix.mapbox.converters

import com.mapbox.geojson.Point
import com.quadarix.core.models.MPLatLng

/**
 * Extension to LatLngConverter for MPLatLng
 */
fun MPLatLng.toPoint() = LatLngConverter.toPoint(this)

/**
 * Extension to LatLngConverter for Point
 */
fun Point.toMPLatLng() = LatLngConverter.toMPLatLng(this)
