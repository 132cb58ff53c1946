// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.layers.generated.FillLayer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

class FillLayer(override val layerId: String, val sourceId: String) : Layer() {
    override val layerType = "fill"

    init {
        setProperty("source", sourceId)
    }

    fun fillColor(fillColor: Expression): FillLayer = apply { setProperty("fill-color", fillColor) }
    fun fillColor(fillColor: Int): FillLayer = apply { setProperty("fill-color", fillColor) }
    fun fillOpacity(fillOpacity: Expression): FillLayer = apply { setProperty("fill-opacity", fillOpacity) }

    /**
     * After fillColor(Int), fillColorAsExpression is null here, while the SDK stores a color int
     * as an rgba expression.
     */
    val fillColorAsExpression: Expression? get() = property("fill-color")
    val fillColorAsColorInt: Int? get() = property("fill-color")
    val fillOpacityAsExpression: Expression? get() = property("fill-opacity")
}
