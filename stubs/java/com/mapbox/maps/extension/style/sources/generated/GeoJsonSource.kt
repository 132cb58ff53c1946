// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.sources.generated.GeoJsonSource.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Geometry
import com.mapbox.maps.extension.style.sources.Source

/** Keeps its GeoJSON data (a feature collection, feature or geometry) as JSON. */
class GeoJsonSource private constructor(builder: Builder) : Source(builder.sourceId) {
    override val sourceType = "geojson"

    private var json: String? = builder.data

    val data: String? get() = json

    val tolerance: Double? = builder.tolerance

    /**
     * This only replaces the kept JSON. In the SDK, a source already in a style also sends the new
     * data to that style.
     */
    fun data(value: String): GeoJsonSource = apply { json = value }

    fun geometry(value: Geometry): GeoJsonSource = apply { json = value.toJson() }

    fun feature(value: Feature): GeoJsonSource = apply { json = value.toJson() }

    class Builder(val sourceId: String) {
        internal var data: String? = null
        internal var tolerance: Double? = null

        fun data(value: String): Builder = apply { data = value }

        fun tolerance(value: Double): Builder = apply { tolerance = value }

        fun build(): GeoJsonSource = GeoJsonSource(this)
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit = {}): GeoJsonSource =
    GeoJsonSource.Builder(id).apply(block).build()
