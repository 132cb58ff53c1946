/*
 * Draws the polygon on the map and keeps the returned polygon in the view state's list.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.PolygonOptions

internal suspend fun addPolygon(viewState: ViewState, map: GoogleMap, options: PolygonOptions) {
    viewState.polygons.add(map.addPolygon(options))
}
