// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.layers.generated.SymbolLayer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.TextJustify

/**
 * A setter here, such as textField, only records the value in this object's map. The SDK setter
 * also writes it to the style when the layer has already been added.
 */
class SymbolLayer(override val layerId: String, val sourceId: String) : Layer() {
    override val layerType = "symbol"

    init {
        setProperty("source", sourceId)
    }

    fun iconImage(iconImage: Expression): SymbolLayer = apply { setProperty("icon-image", iconImage) }
    fun iconImage(iconImage: String): SymbolLayer = apply { setProperty("icon-image", iconImage) }
    fun iconOptional(iconOptional: Boolean): SymbolLayer = apply { setProperty("icon-optional", iconOptional) }
    fun iconIgnorePlacement(iconIgnorePlacement: Boolean): SymbolLayer = apply { setProperty("icon-ignore-placement", iconIgnorePlacement) }
    fun iconAllowOverlap(iconAllowOverlap: Boolean): SymbolLayer = apply { setProperty("icon-allow-overlap", iconAllowOverlap) }
    fun iconRotate(iconRotate: Expression): SymbolLayer = apply { setProperty("icon-rotate", iconRotate) }
    fun iconRotate(iconRotate: Double): SymbolLayer = apply { setProperty("icon-rotate", iconRotate) }
    fun iconRotationAlignment(iconRotationAlignment: IconRotationAlignment): SymbolLayer = apply { setProperty("icon-rotation-alignment", iconRotationAlignment) }
    fun iconSize(iconSize: Expression): SymbolLayer = apply { setProperty("icon-size", iconSize) }
    fun iconOpacity(iconOpacity: Expression): SymbolLayer = apply { setProperty("icon-opacity", iconOpacity) }
    fun iconOpacity(iconOpacity: Double): SymbolLayer = apply { setProperty("icon-opacity", iconOpacity) }
    fun iconPitchAlignment(iconPitchAlignment: IconPitchAlignment): SymbolLayer = apply { setProperty("icon-pitch-alignment", iconPitchAlignment) }
    fun iconAnchor(iconAnchor: IconAnchor): SymbolLayer = apply { setProperty("icon-anchor", iconAnchor) }
    fun symbolSortKey(symbolSortKey: Expression): SymbolLayer = apply { setProperty("symbol-sort-key", symbolSortKey) }
    fun textField(textField: Expression): SymbolLayer = apply { setProperty("text-field", textField) }
    fun textSize(textSize: Expression): SymbolLayer = apply { setProperty("text-size", textSize) }
    fun textHaloBlur(textHaloBlur: Expression): SymbolLayer = apply { setProperty("text-halo-blur", textHaloBlur) }
    fun textHaloWidth(textHaloWidth: Expression): SymbolLayer = apply { setProperty("text-halo-width", textHaloWidth) }
    fun textHaloColor(textHaloColor: Expression): SymbolLayer = apply { setProperty("text-halo-color", textHaloColor) }
    fun textColor(textColor: Expression): SymbolLayer = apply { setProperty("text-color", textColor) }
    fun textMaxWidth(textMaxWidth: Double): SymbolLayer = apply { setProperty("text-max-width", textMaxWidth) }
    fun textAnchor(textAnchor: Expression): SymbolLayer = apply { setProperty("text-anchor", textAnchor) }
    fun textJustify(textJustify: TextJustify): SymbolLayer = apply { setProperty("text-justify", textJustify) }
    fun textOffset(textOffset: Expression): SymbolLayer = apply { setProperty("text-offset", textOffset) }
    fun textAllowOverlap(textAllowOverlap: Boolean): SymbolLayer = apply { setProperty("text-allow-overlap", textAllowOverlap) }
    fun textOptional(textOptional: Boolean): SymbolLayer = apply { setProperty("text-optional", textOptional) }

    /**
     * Each getter returns the stored object only if it has the asked type. After iconImage with a
     * String, iconImageAsExpression gives null, and after iconRotate with an Expression,
     * iconRotate gives null. The SDK reads the value back from the style, and its AsExpression
     * getters wrap a plain value as a literal.
     */
    val iconImageAsExpression: Expression? get() = property("icon-image")
    val iconImage: String? get() = property("icon-image")
    val iconOptional: Boolean? get() = property("icon-optional")
    val iconIgnorePlacement: Boolean? get() = property("icon-ignore-placement")
    val iconAllowOverlap: Boolean? get() = property("icon-allow-overlap")
    val iconRotateAsExpression: Expression? get() = property("icon-rotate")
    val iconRotate: Double? get() = property("icon-rotate")
    val iconRotationAlignment: IconRotationAlignment? get() = property("icon-rotation-alignment")
    val iconSizeAsExpression: Expression? get() = property("icon-size")
    val iconOpacityAsExpression: Expression? get() = property("icon-opacity")
    val iconOpacity: Double? get() = property("icon-opacity")
    val iconPitchAlignment: IconPitchAlignment? get() = property("icon-pitch-alignment")
    val iconAnchor: IconAnchor? get() = property("icon-anchor")
    val symbolSortKeyAsExpression: Expression? get() = property("symbol-sort-key")
    val textFieldAsExpression: Expression? get() = property("text-field")
    val textSizeAsExpression: Expression? get() = property("text-size")
    val textHaloBlurAsExpression: Expression? get() = property("text-halo-blur")
    val textHaloWidthAsExpression: Expression? get() = property("text-halo-width")
    val textHaloColorAsExpression: Expression? get() = property("text-halo-color")
    val textColorAsExpression: Expression? get() = property("text-color")
    val textMaxWidth: Double? get() = property("text-max-width")
    val textAnchorAsExpression: Expression? get() = property("text-anchor")
    val textJustify: TextJustify? get() = property("text-justify")
    val textOffsetAsExpression: Expression? get() = property("text-offset")
    val textAllowOverlap: Boolean? get() = property("text-allow-overlap")
    val textOptional: Boolean? get() = property("text-optional")
}
