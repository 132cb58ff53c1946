/*
 * Removes the image with the given id from the current style, or does nothing without one.
 */
package com.quadarix.mapbox.internal

internal object StyleImageRemover {
	suspend fun remove(renderer: MapRenderer, imageId: String) {
		renderer.mapboxMap.style?.removeStyleImage(imageId)
	}
}
