@file:JvmName("LatLngBoundsConverterKt")

package com.quadarix.mapbox.converters

import com.quadarix.core.models.MPLatLngBounds

/**
 * Extension to LatLngBoundsConverter for MPLatLngBounds
 */
fun MPLatLngBounds.toCoordinateBounds() = LatLngBoundsConverter.toCoordinateBounds(this)
