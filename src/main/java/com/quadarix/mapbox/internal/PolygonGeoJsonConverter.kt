package com.quadarix.mapbox.internal

import com.mapbox.geojson.Feature
import com.quadarix.core.MPPolygonGeometry

// Converts MPPolygonGeometry to GeoJSON string via Feature
internal object PolygonGeoJsonConverter {
	/**
	 * Round-trips through Feature so the output is Mapbox-serialized JSON; malformed input throws
	 * from fromJson.
	 */
	suspend fun convert(geometry: MPPolygonGeometry): String {
		return Feature.fromJson(geometry.toGeoJSONFeature()).toJson()
	}
}
