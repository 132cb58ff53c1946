/*
 * Removes the renderer's selection polygon from the map, if one is set.
 */
package com.quadarix.googlemaps.internal

internal suspend fun clearRenderedPolygon(renderer: MapRenderer) {
    renderer.selectionPolygon?.remove()
}
