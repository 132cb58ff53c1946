@file:JvmName("LatLngConverterKt")

package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.LatLng
import com.quadarix.core.models.MPLatLng

/**
 * Extension to LatLngConverter for MPLatLng
 */
fun MPLatLng.toLatLng() = LatLngConverter.toLatLng(this)

/**
 * Extension to LatLngConverter for List of MPLatLng
 */
fun List<MPLatLng>?.toLatLngList() = LatLngConverter.convertListToGM(this)

/**
 * Extension to LatLngConverter for LatLng
 */
fun LatLng.toMPLatLng() = LatLngConverter.toMPLatLng(this)

/**
 * Extension to LatLngConverter for List of LatLng
 */
fun List<LatLng>?.toMPLatLngList() = LatLngConverter.convertListToMP(this)
