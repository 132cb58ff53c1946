// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.layers.LayerUtils (the Java form of the layer functions).
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style

object LayerUtils {
    @JvmStatic
    fun addLayerAt(style: Style, layer: Layer, index: Int?) = style.addLayerAt(layer, index)

    @JvmStatic
    fun getLayer(style: Style, layerId: String): Layer? = style.getLayer(layerId)
}
