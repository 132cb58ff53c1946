/*
 * Pushes one render pass into the Mapbox style: collision flags go on the POI symbol layer, then
 * the selected location renders, then the GeoJSON payload is written. Each style step runs in a
 * getStyle callback and finds layers and sources by fixed ids.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.quadarix.core.MPCollisionHandling
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPMapRendererConfig

/**
 * Applies the collision handling to the POI layer, renders the selected location and then
 * sets the data of the GeoJSON source, adding the source if the style does not have it yet.
 */
internal suspend fun MapRenderer.renderViewModelsStyle(
    config: MPMapRendererConfig,
    selected: Boolean,
    json: String,
) {
    mapboxMap.getStyle { style -> applyCollisionHandling(config, style) }
    renderSelectedLocation(selected)
    mapboxMap.getStyle { style -> applyGeoJsonSource(json, style) }
}

private fun applyCollisionHandling(config: MPMapRendererConfig, style: com.mapbox.maps.Style) {
    // A style without poiLayer gets no collision changes at all.
    val layer = style.getLayer("poiLayer") as SymbolLayer?
    if (layer != null) {
        // Debug render-all mode forces overlap on and ignores the configured handling.
        if (MPDebugLog.isRenderAll()) {
            layer.iconAllowOverlap(true)
            layer.textAllowOverlap(true)
        } else {
            when (config.collisionHandling) {
                // Only the overlap flags change here, so the optional flags keep their earlier
                // values.
                MPCollisionHandling.ALLOW_OVERLAP -> {
                    layer.iconAllowOverlap(true)
                    layer.textAllowOverlap(true)
                }
                MPCollisionHandling.REMOVE_ICON_AND_LABEL -> {
                    // Neither part may drop alone, so a collision hides both the icon and the
                    // label.
                    layer.iconOptional(false)
                    layer.textOptional(false)
                    layer.iconAllowOverlap(false)
                    layer.textAllowOverlap(false)
                }
                MPCollisionHandling.REMOVE_LABEL_FIRST -> {
                    layer.iconOptional(false)
                    // With text optional, Mapbox may show the icon alone when its label collides.
                    layer.textOptional(true)
                    layer.iconAllowOverlap(false)
                    layer.textAllowOverlap(false)
                }
                MPCollisionHandling.REMOVE_ICON_FIRST -> {
                    // Mirror case: the label may show alone when the icon collides.
                    layer.iconOptional(true)
                    layer.textOptional(false)
                    layer.iconAllowOverlap(false)
                    layer.textAllowOverlap(false)
                }
                else -> Unit
            }
        }
    }
}

private fun applyGeoJsonSource(json: String, style: com.mapbox.maps.Style) {
    val source = style.getSourceAs<GeoJsonSource>("MIGeoJsonSource")
    // The first pass adds the source with the JSON as its initial data, and later passes replace
    // that data in place.
    if (source == null) {
        style.addSource(geoJsonSource("MIGeoJsonSource").data(json))
    } else {
        style.getSourceAs<GeoJsonSource>("MIGeoJsonSource")?.data(json)
    }
}
