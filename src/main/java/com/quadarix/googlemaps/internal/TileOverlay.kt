/*
 * Wraps a Google Maps tile overlay behind MPITileOverlay, passing visibility, cache clearing and
 * removal straight through to it.
 */
package com.quadarix.googlemaps.internal

import com.quadarix.core.models.MPITileOverlay
import com.google.android.gms.maps.model.TileOverlay as GmsTileOverlay

/**
 * Internal
 * Implementation of the MPITileOverlay interface for Google Maps.
 */
internal class TileOverlay(private val tileOverlay: GmsTileOverlay) : MPITileOverlay {

    override fun clearTileCache() {
        return tileOverlay.clearTileCache()
    }

    /**
     * Equality and hash follow the wrapped overlay, so two wrappers of the same overlay compare
     * equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return other is TileOverlay && tileOverlay == other.tileOverlay
    }

    override fun hashCode(): Int {
        return tileOverlay.hashCode()
    }

    override fun isVisible(): Boolean {
        return tileOverlay.isVisible
    }

    override fun remove() {
        return tileOverlay.remove()
    }

    override fun setVisible(visible: Boolean) {
        tileOverlay.isVisible = visible
    }

}
