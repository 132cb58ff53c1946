package com.quadarix.mapbox.internal

import android.graphics.Bitmap

// The bitmap is only required to be non-null once a style is present
internal object NonNullImageAdder {
	/**
	 * A null bitmap throws only when a style exists; without one, nothing happens.
	 */
	suspend fun add(renderer: MapRenderer, id: String, bitmap: Bitmap?) {
		renderer.mapboxMap.style?.addImage(id, bitmap!!)
	}
}
