// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.sources.Source.
package com.mapbox.maps.extension.style.sources

abstract class Source(val sourceId: String) {
    internal abstract val sourceType: String
}
