// Stands in for the Mapbox Maps SDK functions com.mapbox.maps.extension.style.layers.addLayer, addLayerAbove, addLayerBelow, addLayerAt and getLayer.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style

/** Adds the layer on top; a layer id already in the style fails with MapboxStyleException. */
fun Style.addLayer(layer: Layer) = insertLayer(layer, null, null, null)

fun Style.addLayerAbove(layer: Layer, above: String?) = insertLayer(layer, above, null, null)

fun Style.addLayerBelow(layer: Layer, below: String?) = insertLayer(layer, null, below, null)

fun Style.addLayerAt(layer: Layer, index: Int?) = insertLayer(layer, null, null, index)

fun Style.getLayer(layerId: String): Layer? = layers.firstOrNull { it.layerId == layerId }
