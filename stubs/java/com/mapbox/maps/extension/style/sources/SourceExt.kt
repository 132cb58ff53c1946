// Stands in for the Mapbox Maps SDK functions com.mapbox.maps.extension.style.sources.addSource, getSource and getSourceAs.
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

/** A source id already in the style fails with MapboxStyleException. */
fun Style.addSource(source: Source) = insertSource(source)

fun Style.getSource(sourceId: String): Source? = sources[sourceId]

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = getSource(sourceId) as? T
