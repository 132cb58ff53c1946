/*
 * Removes a style image the map reports unused, but only if this renderer registered it, while
 * holding imageLock.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.observable.eventdata.StyleImageUnusedEventData

internal fun MapRenderer.handleStyleImageUnused(data: StyleImageUnusedEventData) {
    synchronized(imageLock) {
        if (currentImageIds.remove(data.id)) {
            mapboxMap.style?.removeStyleImage(data.id)
        }
    }
}
