/*
 * Holds the string ids of GeoJSON sources in the map style, so code that adds, looks up and
 * removes a source uses one shared id.
 */
package com.quadarix.mapbox.internal

internal class Sources {
    companion object {
        const val SELECTION_GEOJSON = "selectionGeoJsonSource"
        const val ROUTEMARKER = "MIRouteMarkerSource"
        const val GEOJSON = "MIGeoJsonSource"
        const val WALL = "wallSource"
        const val EXTRUSION = "extrusionSource"
        /**
         * RouteRenderer creates these two sources in apply and removes them in clear.
         */
        const val ANIMATED_ROUTE = "ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE"
        const val STATIC_ROUTE = "ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE"
        const val POSITIONING_CIRCLE_FILL = "CIRCLE_FILL_SOURCE_ID"
        const val POSITIONING_CIRCLE_CENTER = "CIRCLE_CENTER_SOURCE_ID"
        const val POSITIONING_ICON = "CIRCLE_CENTER_ICON_ID"
    }
}
