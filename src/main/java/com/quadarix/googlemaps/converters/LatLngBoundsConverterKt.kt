@file:JvmName("LatLngBoundsConverterKt")

package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.LatLngBounds
import com.quadarix.core.models.MPLatLngBounds

/**
 * Extension to LatLngBoundsConverter for MPLatLngBounds
 */
fun MPLatLngBounds.toLatLngBounds() = LatLngBoundsConverter.toLatLngBounds(this)

/**
 * Extension to LatLngBoundsConverter for LatLngBounds
 */
fun LatLngBounds.toMPLatLngBounds() = LatLngBoundsConverter.toMPLatLngBounds(this)
