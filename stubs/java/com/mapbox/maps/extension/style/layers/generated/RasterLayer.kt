// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.layers.generated.RasterLayer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.types.StyleTransition

class RasterLayer(override val layerId: String, val sourceId: String) : Layer() {
    override val layerType = "raster"

    init {
        setProperty("source", sourceId)
    }

    /**
     * The transition is only kept on this object. The SDK also sets it in the style when the layer
     * is already there.
     */
    fun rasterOpacityTransition(options: StyleTransition): RasterLayer = apply { setProperty("raster-opacity-transition", options) }
    fun rasterOpacity(rasterOpacity: Double): RasterLayer = apply { setProperty("raster-opacity", rasterOpacity) }

    val rasterOpacityTransition: StyleTransition? get() = property("raster-opacity-transition")
    val rasterOpacity: Double? get() = property("raster-opacity")
}
