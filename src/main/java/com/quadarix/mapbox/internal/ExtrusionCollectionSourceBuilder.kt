package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource

// Data-driven: receives extrusion collection JSON string at construction
internal class ExtrusionCollectionSourceBuilder(
	private val extrusionCollection: String
) : (GeoJsonSource.Builder) -> Unit {
	/**
	 * Zero tolerance keeps every extrusion vertex instead of simplifying outlines.
	 */
	override fun invoke(builder: GeoJsonSource.Builder) {
		builder.data(extrusionCollection)
		builder.tolerance(0.0)
	}
}
