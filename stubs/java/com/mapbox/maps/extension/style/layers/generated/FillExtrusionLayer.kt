// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.layers.generated.FillExtrusionLayer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

class FillExtrusionLayer(override val layerId: String, val sourceId: String) : Layer() {
    override val layerType = "fill-extrusion"

    init {
        setProperty("source", sourceId)
    }

    fun filter(filter: Expression): FillExtrusionLayer = apply { setProperty("filter", filter) }
    fun fillExtrusionColor(fillExtrusionColor: Expression): FillExtrusionLayer = apply { setProperty("fill-extrusion-color", fillExtrusionColor) }
    fun fillExtrusionHeight(fillExtrusionHeight: Expression): FillExtrusionLayer = apply { setProperty("fill-extrusion-height", fillExtrusionHeight) }
    fun fillExtrusionOpacity(fillExtrusionOpacity: Double): FillExtrusionLayer = apply { setProperty("fill-extrusion-opacity", fillExtrusionOpacity) }

    /**
     * Each getter returns the object stored by its setter, or null when it is unset or of another
     * type. The SDK getters read the value back from the style the layer is in.
     */
    val filter: Expression? get() = property("filter")
    val fillExtrusionColorAsExpression: Expression? get() = property("fill-extrusion-color")
    val fillExtrusionHeightAsExpression: Expression? get() = property("fill-extrusion-height")
    val fillExtrusionOpacity: Double? get() = property("fill-extrusion-opacity")
}
