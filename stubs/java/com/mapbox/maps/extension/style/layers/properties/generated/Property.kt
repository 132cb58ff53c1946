// Stands in for the Mapbox Maps SDK layer property enums in com.mapbox.maps.extension.style.layers.properties.generated.
package com.mapbox.maps.extension.style.layers.properties.generated

enum class Visibility(val value: String) { VISIBLE("visible"), NONE("none") }

enum class LineCap(val value: String) { BUTT("butt"), ROUND("round"), SQUARE("square") }

enum class LineJoin(val value: String) { BEVEL("bevel"), ROUND("round"), MITER("miter") }

enum class TextJustify(val value: String) { AUTO("auto"), LEFT("left"), CENTER("center"), RIGHT("right") }

enum class IconAnchor(val value: String) {
    CENTER("center"), LEFT("left"), RIGHT("right"), TOP("top"), BOTTOM("bottom"),
    TOP_LEFT("top-left"), TOP_RIGHT("top-right"), BOTTOM_LEFT("bottom-left"), BOTTOM_RIGHT("bottom-right")
}

enum class IconPitchAlignment(val value: String) { MAP("map"), VIEWPORT("viewport"), AUTO("auto") }

enum class IconRotationAlignment(val value: String) { MAP("map"), VIEWPORT("viewport"), AUTO("auto") }

enum class CirclePitchAlignment(val value: String) { MAP("map"), VIEWPORT("viewport") }

enum class CirclePitchScale(val value: String) { MAP("map"), VIEWPORT("viewport") }
