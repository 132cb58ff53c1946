package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource

// Data-driven: receives wall collection JSON string at construction
internal class WallCollectionSourceBuilder(
	private val wallCollection: String
) : (GeoJsonSource.Builder) -> Unit {
	/**
	 * Zero tolerance disables simplification so wall geometry keeps every vertex.
	 */
	override fun invoke(builder: GeoJsonSource.Builder) {
		builder.data(wallCollection)
		builder.tolerance(0.0)
	}
}
