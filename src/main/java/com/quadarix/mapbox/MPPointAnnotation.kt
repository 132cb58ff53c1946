package com.quadarix.mapbox

import com.mapbox.geojson.FeatureCollection
import com.quadarix.core.models.MPIMarker

/**
 * A clicked point feature of the rendered collection, handed to core code as a marker; its id is
 * the feature's id, the location id.
 */
class MPPointAnnotation(featureCollection: FeatureCollection, id: String) : MPIMarker {

    /**
     * Internal, so only this module can reach the collection. Core code only sees the marker
     * through getId().
     */
    internal val featureCollection: FeatureCollection = featureCollection
    private val id: String = id

    override fun getId(): String {
        return id
    }
}
