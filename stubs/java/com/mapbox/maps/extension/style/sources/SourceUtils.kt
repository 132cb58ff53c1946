// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.sources.SourceUtils (the Java form of the source functions).
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

object SourceUtils {
    @JvmStatic
    fun addSource(style: Style, source: Source) = style.addSource(source)
}
