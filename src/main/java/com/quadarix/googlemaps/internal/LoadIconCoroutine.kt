/*
 * Picks a bitmap for a view state's marker, reusing the cached render only when the caller allows
 * it and one exists. It applies the bitmap on the main dispatcher, or hides the marker when no
 * bitmap is available.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import kotlinx.coroutines.withContext

internal suspend fun loadIcon(useCachedIcon: Boolean, viewState: ViewState) {
    val bitmapIcon = if (useCachedIcon && viewState.renderedBitmap != null) {
        viewState.renderedBitmap
    } else {
        viewState.renderIcon()
    }
    // The cache is cleared on every call, so a cached bitmap is reused at most once.
    viewState.renderedBitmap = null
    if (bitmapIcon != null) {
        withContext(viewState.mainDispatcher) {
            viewState.marker.safeApply {
                setIcon(BitmapDescriptorFactory.fromBitmap(bitmapIcon))
                setAnchor(viewState.anchorOffset.first.toFloat(), viewState.anchorOffset.second.toFloat())
                // The info window shares the icon's horizontal anchor but sits at its top edge (y
                // = 0).
                setInfoWindowAnchor(viewState.anchorOffset.first.toFloat(), 0f)
            }
        }
    } else {
        // No icon could be produced, so the marker is hidden instead
        withContext(viewState.mainDispatcher) {
            viewState.marker.safeApply {
                isVisible = false
            }
        }
    }
}
