// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.sources.generated.RasterSource.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.maps.extension.style.sources.Source
import com.mapbox.maps.extension.style.sources.TileSet

/** Keeps its tile URLs and options; fetches no tiles. */
class RasterSource private constructor(builder: Builder) : Source(builder.sourceId) {
    override val sourceType = "raster"

    val tiles: List<String>? = builder.tileSet?.tiles

    val tileSize: Long? = builder.tileSize

    var volatile: Boolean? = null
        private set

    /**
     * This only records the flag. The SDK setter also updates a source already added to a style.
     */
    fun volatile(value: Boolean): RasterSource = apply { volatile = value }

    class Builder(val sourceId: String) {
        internal var tileSet: TileSet? = null
        internal var tileSize: Long? = null

        fun tileSet(tileSet: TileSet): Builder = apply { this.tileSet = tileSet }

        fun tileSize(value: Long): Builder = apply { tileSize = value }

        fun build(): RasterSource = RasterSource(this)
    }
}
