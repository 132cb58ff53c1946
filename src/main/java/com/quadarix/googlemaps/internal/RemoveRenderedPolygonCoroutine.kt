/*
 * Removes the renderer's selection polygon from the map when one is set.
 */
package com.quadarix.googlemaps.internal

internal suspend fun removeRenderedPolygon(renderer: MapRenderer) {
    renderer.selectionPolygon?.remove()
}
