package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import kotlinx.coroutines.withContext

internal suspend fun loadIcon(useCachedIcon: Boolean, viewState: ViewState) {
    val bitmapIcon = if (useCachedIcon && viewState.cachedIcon != null) {
        viewState.cachedIcon
    } else {
        viewState.createIcon()
    }
    // The cached icon is cleared either way, so it is used at most once.
    viewState.cachedIcon = null
    if (bitmapIcon != null) {
        // Icon, anchor and info-window anchor are applied together on the view state's dispatcher.
        withContext(viewState.dispatcher) {
            viewState.marker.safeApply {
                setIcon(BitmapDescriptorFactory.fromBitmap(bitmapIcon))
                setAnchor(viewState.anchor.first.toFloat(), viewState.anchor.second.toFloat())
                // Info window sits horizontally on the icon anchor, at the icon's top edge.
                setInfoWindowAnchor(viewState.anchor.first.toFloat(), 0f)
            }
        }
    } else {
        // No icon could be produced, so the marker is hidden instead
        withContext(viewState.dispatcher) {
            viewState.marker.safeApply {
                isVisible = false
            }
        }
    }
}
