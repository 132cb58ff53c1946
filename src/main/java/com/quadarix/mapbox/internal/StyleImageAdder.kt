/*
 * Adds the bitmap under the given id to the map's current style, or does nothing without one.
 */
package com.quadarix.mapbox.internal

import android.graphics.Bitmap

internal object StyleImageAdder {
	suspend fun add(renderer: MapRenderer, id: String, bitmap: Bitmap) {
		renderer.mapboxMap.style?.addImage(id, bitmap)
	}
}
