package com.quadarix.googlemaps.converters.internal

import com.google.android.gms.maps.model.TileOverlayOptions
import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.googlemaps.internal.TileProvider

/**
 * Converts QuadaRix TileOverlayOptions to Google TileOverlayOptions
 */
internal object TileOverlayOptionsConverter {

    /**
     * Converts QuadaRix TileOverlayOptions to Google TileOverlayOptions
     *
     * @param mpTileOverlayOptions QuadaRix TileOverlayOptions
     *
     * @return Google TileOverlayOptions
     */
    @JvmStatic
    fun toTileOverlayOptions(mpTileOverlayOptions: MPTileOverlayOptions): TileOverlayOptions {
        // A new TileProvider wraps the QuadaRix provider on every call, so Google Maps requests
        // tiles through it; the other options are copied field for field.
        return TileOverlayOptions()
            .fadeIn(mpTileOverlayOptions.fadeIn)
            .visible(mpTileOverlayOptions.isVisible)
            .tileProvider(TileProvider(mpTileOverlayOptions.tileProvider))
            .transparency(mpTileOverlayOptions.transparency)
            .zIndex(mpTileOverlayOptions.zIndex)
    }
}
