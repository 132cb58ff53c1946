// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.layers.generated.LineLayer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin

class LineLayer(override val layerId: String, val sourceId: String) : Layer() {
    override val layerType = "line"

    init {
        setProperty("source", sourceId)
    }

    fun lineColor(lineColor: Expression): LineLayer = apply { setProperty("line-color", lineColor) }
    /**
     * The Int is kept as it is, so lineColorAsExpression then gives null and lineColorAsColorInt
     * gives the int. The SDK stores it as an rgba expression and reads both getters back from the
     * style.
     */
    fun lineColor(lineColor: Int): LineLayer = apply { setProperty("line-color", lineColor) }
    fun lineWidth(lineWidth: Expression): LineLayer = apply { setProperty("line-width", lineWidth) }
    fun lineWidth(lineWidth: Double): LineLayer = apply { setProperty("line-width", lineWidth) }
    fun lineOpacity(lineOpacity: Expression): LineLayer = apply { setProperty("line-opacity", lineOpacity) }
    fun lineSortKey(lineSortKey: Expression): LineLayer = apply { setProperty("line-sort-key", lineSortKey) }
    fun lineJoin(lineJoin: LineJoin): LineLayer = apply { setProperty("line-join", lineJoin) }
    fun lineCap(lineCap: LineCap): LineLayer = apply { setProperty("line-cap", lineCap) }

    val lineColorAsExpression: Expression? get() = property("line-color")
    val lineColorAsColorInt: Int? get() = property("line-color")
    val lineWidthAsExpression: Expression? get() = property("line-width")
    val lineWidth: Double? get() = property("line-width")
    val lineOpacityAsExpression: Expression? get() = property("line-opacity")
    val lineSortKeyAsExpression: Expression? get() = property("line-sort-key")
    val lineJoin: LineJoin? get() = property("line-join")
    val lineCap: LineCap? get() = property("line-cap")
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit): LineLayer =
    LineLayer(layerId, sourceId).apply(block)
