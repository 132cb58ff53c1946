// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.layers.generated.CircleLayer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchScale

/**
 * Each setter here only puts the value in the layer's own map and returns the layer. In the SDK, a
 * setter on a layer already added to a style also writes the property to that style at once.
 */
class CircleLayer(override val layerId: String, val sourceId: String) : Layer() {
    override val layerType = "circle"

    init {
        setProperty("source", sourceId)
    }

    fun circleRadius(circleRadius: Expression): CircleLayer = apply { setProperty("circle-radius", circleRadius) }
    fun circlePitchAlignment(circlePitchAlignment: CirclePitchAlignment): CircleLayer = apply { setProperty("circle-pitch-alignment", circlePitchAlignment) }
    fun circlePitchScale(circlePitchScale: CirclePitchScale): CircleLayer = apply { setProperty("circle-pitch-scale", circlePitchScale) }
    fun circleColor(circleColor: String): CircleLayer = apply { setProperty("circle-color", circleColor) }
    fun circleOpacity(circleOpacity: Double): CircleLayer = apply { setProperty("circle-opacity", circleOpacity) }
    fun circleStrokeColor(circleStrokeColor: String): CircleLayer = apply { setProperty("circle-stroke-color", circleStrokeColor) }
    fun circleStrokeWidth(circleStrokeWidth: Double): CircleLayer = apply { setProperty("circle-stroke-width", circleStrokeWidth) }
    fun circleStrokeOpacity(circleStrokeOpacity: Double): CircleLayer = apply { setProperty("circle-stroke-opacity", circleStrokeOpacity) }

    val circleRadiusAsExpression: Expression? get() = property("circle-radius")
    val circlePitchAlignment: CirclePitchAlignment? get() = property("circle-pitch-alignment")
    val circlePitchScale: CirclePitchScale? get() = property("circle-pitch-scale")
    val circleColor: String? get() = property("circle-color")
    val circleOpacity: Double? get() = property("circle-opacity")
    val circleStrokeColor: String? get() = property("circle-stroke-color")
    val circleStrokeWidth: Double? get() = property("circle-stroke-width")
    val circleStrokeOpacity: Double? get() = property("circle-stroke-opacity")
}
