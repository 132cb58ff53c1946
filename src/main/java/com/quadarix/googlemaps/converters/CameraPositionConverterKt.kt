@file:JvmName("CameraPositionConverterKt")

package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.CameraPosition
import com.quadarix.core.models.MPCameraPosition

/**
 * Extension to CameraPositionConverter for MPCameraPosition
 */
fun MPCameraPosition.toCameraPosition() = CameraPositionConverter.toCameraPosition(this)

/**
 * Extension to CameraPositionConverter for CameraPosition
 */
fun CameraPosition.toMPCameraPosition() = CameraPositionConverter.toMPCameraPosition(this)
