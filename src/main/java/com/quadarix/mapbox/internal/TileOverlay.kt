/*
 * Adds a raster tile layer to the map style once the style has loaded, and can later hide it,
 * clear it or remove it. The constructor requests the style with onStyleLoaded as the callback.
 * That callback builds a tile URL from a local offline folder or from the provider's template. It
 * then registers a raster source and a raster layer under one random id and keeps both.
 * setVisible, clearTileCache and remove look up those objects by that id, and setVisible has no
 * effect until the callback has stored the layer.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.LayerUtils
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.sources.SourceUtils
import com.mapbox.maps.extension.style.sources.TileSet
import com.mapbox.maps.extension.style.sources.generated.RasterSource
import com.mapbox.maps.extension.style.types.StyleTransition
import com.quadarix.core.models.MPITileOverlay
import com.quadarix.core.models.MPTileOverlayOptions
import java.util.UUID

internal class TileOverlay(
    map: MapProvider,
    options: MPTileOverlayOptions
) : MPITileOverlay {
    private var mapProvider = map
    private var options = options
    /**
     * One id names both the source and the layer, so the removal methods can find them in the
     * style by this string.
     */
    private var layerId = UUID.randomUUID()
    private var rasterSource: RasterSource? = null
    private val tileSize = 512L
    private val fadeDuration: Long = 200
    private val layerOffset: Int = 100
    private var visible = false
    private var rasterLayer: RasterLayer? = null

    init {
        // If the map is null at this point, the style callback is never requested and no layer is
        // ever added.
        mapProvider.map?.getStyle(::onStyleLoaded)
    }

    private fun onStyleLoaded(style: Style) {
        val layerId = this.layerId.toString()
        if (!style.styleLayerExists(layerId)) {
            // For example, "/tiles/3/{style}/{floor}/{z}/{x}/{y}.png" with version 7, style day
            // and floor 2 becomes "/tiles/7/day_X2/2/{z}/{x}/{y}.png". Every all-digit segment
            // between slashes is replaced, and {z}/{x}/{y} stay as tile placeholders.
            val urlTemplate = options.tileProvider.tilesUrlTemplate
            val styleName = "${options.tileProvider.mapStyle}_X2"
            val version = options.tileProvider.tileSetVersion
            val floor = options.tileProvider.floorIndex
            // Swap the numeric version segment of the url path for the current tile set version
            val urlTemplateWithValues = urlTemplate.replace(
                "/([0-9])+/".toRegex(),
                "/${version}/"
            ).replace("{style}", styleName).replace("{floor}", floor.toString())
            var urlForCache: String
            var tileSet: TileSet

            if (options.tileProvider.hasOfflineTiles()) {
                // Only the literal file pattern goes through the replace calls, not
                // localTilesPath. With version 7 and floor 2 the pattern becomes
                // "v7_l2_z{z}_x{x}_y{y}.png".
                urlForCache = "file:/${options.tileProvider.localTilesPath}" + "/v{version}_l{floor}_z{z}_x{x}_y{y}.png".replace("{version}", version.toString())
                    .replace("{style}", styleName)
                    .replace("{floor}", floor.toString())

                // Both branches describe the tiles with a minimal TileJSON that holds only the
                // spec version and the single URL template.
                tileSet = TileSet.Builder(
                    "{\"tilejson\": \"2.1.0\"}",
                    listOf(urlForCache)
                ).build()
            }
            else {
                urlForCache = urlTemplateWithValues
                tileSet = TileSet.Builder(
                    "{\"tilejson\": \"2.1.0\"}",
                    listOf(urlForCache)
                ).build()
            }

            if (style.styleSourceExists(layerId)) {
                if (style.styleLayerExists(layerId)) {
                    return
                }
            }

            rasterSource = RasterSource.Builder(layerId)
                .tileSet(tileSet)
                .tileSize(tileSize)
                .build()
            // Marks the tiles as volatile, so Mapbox does not keep them in its local tile cache.
            rasterSource?.volatile(true)
            // The source is added first because the layer created next names it as its source.
            SourceUtils.addSource(style, rasterSource as RasterSource)
            rasterLayer = RasterLayer(layerId, layerId)
            // The 200 ms transition makes the later opacity changes in setVisible fade rather than
            // switch at once.
            rasterLayer!!.rasterOpacityTransition(StyleTransition.Builder().duration(fadeDuration).build())
            // The index stays between 100 and 109. For example, floor 2 gives 102 and floor -13
            // gives 103.
            LayerUtils.addLayerAt(style, rasterLayer!!, kotlin.math.abs(floor) % 10 + layerOffset)
        }
    }

    override fun clearTileCache() {
        // Only the layer is removed here. The source stays in the style until remove() is called.
        mapProvider.map?.getStyle()?.removeStyleLayer(layerId.toString())
        rasterLayer = null
    }

    override fun isVisible(): Boolean {
        return visible
    }

    override fun remove() {
        clearTileCache()
        // The layer is removed before the source, because the layer still refers to that source.
        mapProvider.map?.getStyle()?.removeStyleSource(layerId.toString())
        rasterSource = null
    }

    override fun setVisible(visible: Boolean) {
        val style = mapProvider.map?.getStyle()
        if (style != null) {
            // The flag changes only while the layer is still in the style. Otherwise the call is
            // ignored and isVisible keeps its earlier value.
            if (rasterLayer != null && LayerUtils.getLayer(style, rasterLayer!!.layerId) != null) {
                this.visible = visible
                if (visible) {
                    rasterLayer?.rasterOpacity(1.0)
                } else {
                    rasterLayer?.rasterOpacity(0.0)
                }
            }
        }
    }
}
