package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Tile
import com.quadarix.core.MPTileProvider
import com.quadarix.googlemaps.converters.internal.TileConverter
import com.google.android.gms.maps.model.TileProvider as GmTileProvider

internal class TileProvider(private val mpTileProvider: MPTileProvider) : GmTileProvider {
    /**
     * Coordinates and zoom pass through unchanged; the QuadaRix tile is converted to a Google
     * Maps Tile.
     */
    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        return mpTileProvider.getTile(x, y, zoom).let { TileConverter.toTile(it) }
    }
}
