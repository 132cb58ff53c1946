// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.layers.Layer.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

/**
 * A style layer: keeps its properties under their style-specification names (values or expressions).
 */
abstract class Layer {
    abstract val layerId: String

    internal abstract val layerType: String

    internal val properties = LinkedHashMap<String, Any>()

    /** The id of the source the layer draws, if it draws one. */
    internal val sourceRef: String?
        get() = properties["source"] as String?

    internal fun setProperty(name: String, value: Any) {
        properties[name] = value
    }

    internal inline fun <reified T> property(name: String): T? = properties[name] as? T

    fun visibility(visibility: Visibility): Layer = apply { setProperty("visibility", visibility) }

    val visibility: Visibility?
        get() = property("visibility")
}
