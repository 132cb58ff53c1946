@file:JvmName("VisibleRegionConverterKt")

package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.VisibleRegion
import com.quadarix.core.models.MPVisibleRegion

/**
 * Extension to VisibleRegionConverter for VisibleRegion
 */
fun VisibleRegion.toMPVisibleRegion() = VisibleRegionConverter.toMPVisibleRegion(this)

/**
 * Extension to VisibleRegionConverter for MPVisibleRegion
 */
fun MPVisibleRegion.toVisibleRegion() = VisibleRegionConverter.toVisibleRegion(this)
