package com.quadarix.googlemaps.converters.internal

import com.google.android.gms.maps.model.Tile
import com.quadarix.core.models.MPTile

/**
 * Converts QuadaRix Tile implementation to Google Tile implementation
 */
internal object TileConverter {

    /**
     * Converts a QuadaRix Tile to a Google Tile
     *
     * @param mpTile QuadaRix Tile
     *
     * @return Google Tile
     */
    @JvmStatic
    fun toTile(mpTile: MPTile) = Tile(
        mpTile.width,
        mpTile.height,
        mpTile.data
    )
}
