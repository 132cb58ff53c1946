// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.sources.TileSet.
package com.mapbox.maps.extension.style.sources

class TileSet private constructor(val tilejson: String, val tiles: List<String>) {
    class Builder(private val tilejson: String, private val tiles: List<String>) {
        fun build(): TileSet = TileSet(tilejson, tiles)
    }
}
