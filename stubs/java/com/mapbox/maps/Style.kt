// Stands in for the Mapbox Maps SDK class com.mapbox.maps.Style.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.bindgen.None
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source
import java.nio.ByteBuffer

/**
 * A loaded style: keeps its layers (bottom to top), sources and images as they are given. Draws nothing.
 */
class Style internal constructor(val styleURI: String) {

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    internal val layers = ArrayList<Layer>()
    internal val sources = LinkedHashMap<String, Source>()
    internal val images = LinkedHashMap<String, Bitmap>()

    val styleLayers: List<StyleObjectInfo>
        get() = layers.map { StyleObjectInfo(it.layerId, it.layerType) }

    val styleSources: List<StyleObjectInfo>
        get() = sources.values.map { StyleObjectInfo(it.sourceId, it.sourceType) }

    fun styleLayerExists(layerId: String): Boolean = layers.any { it.layerId == layerId }

    fun styleSourceExists(sourceId: String): Boolean = sources.containsKey(sourceId)

    fun removeStyleLayer(layerId: String): Expected<String, None> {
        if (!layers.removeAll { it.layerId == layerId }) {
            return ExpectedFactory.createError("Layer $layerId does not exist")
        }
        return ExpectedFactory.createNone()
    }

    /** A source that a layer still uses stays. */
    fun removeStyleSource(sourceId: String): Expected<String, None> {
        if (!sources.containsKey(sourceId)) {
            return ExpectedFactory.createError("Source $sourceId does not exist")
        }
        if (layers.any { it.sourceRef == sourceId }) {
            return ExpectedFactory.createError("Source '$sourceId' is in use, cannot remove")
        }
        sources.remove(sourceId)
        return ExpectedFactory.createNone()
    }

    /** Adds the image, or replaces the one with the same id. */
    fun addImage(imageId: String, bitmap: Bitmap): Expected<String, None> {
        images[imageId] = bitmap
        return ExpectedFactory.createNone()
    }

    fun hasStyleImage(imageId: String): Boolean = images.containsKey(imageId)

    fun removeStyleImage(imageId: String): Expected<String, None> {
        if (images.remove(imageId) == null) {
            return ExpectedFactory.createError("Image $imageId does not exist")
        }
        return ExpectedFactory.createNone()
    }

    fun getStyleImage(imageId: String): Image? {
        val bitmap = images[imageId] ?: return null
        val buffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        return Image(bitmap.width, bitmap.height, buffer.array())
    }

    /** Inserts above [above], below [below], at [at] (past the top: on top) or on top; an id in use fails. */
    internal fun insertLayer(layer: Layer, above: String?, below: String?, at: Int?) {
        if (styleLayerExists(layer.layerId)) {
            throw MapboxStyleException("Add layer failed: Layer ${layer.layerId} already exists")
        }
        val index = when {
            above != null -> indexOfLayer(above) + 1
            below != null -> indexOfLayer(below)
            at != null -> at.coerceIn(0, layers.size)
            else -> layers.size
        }
        layers.add(index, layer)
    }

    internal fun insertSource(source: Source) {
        if (sources.containsKey(source.sourceId)) {
            throw MapboxStyleException("Add source failed: Source ${source.sourceId} already exists")
        }
        sources[source.sourceId] = source
    }

    private fun indexOfLayer(layerId: String): Int {
        val index = layers.indexOfFirst { it.layerId == layerId }
        if (index < 0) {
            throw MapboxStyleException("Add layer failed: Layer $layerId not found")
        }
        return index
    }
}
