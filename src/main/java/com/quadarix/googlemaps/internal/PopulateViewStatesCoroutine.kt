/*
 * Adds a view state to the given map for each new model. It skips ids the renderer already holds
 * and models with no marker, polygon or 2D model.
 */
package com.quadarix.googlemaps.internal

import com.quadarix.core.MPViewModel

internal suspend fun populateViewStates(
    models: List<MPViewModel>,
    renderer: MapRenderer,
    viewStates: MutableMap<String, ViewState>,
) {
    for (model in models) {
        if (renderer.viewStates.containsKey(model.id)) continue
        if (!model.propertyData.hasMarker() && !model.propertyData.hasPolygon() && !model.propertyData.has2DModel()) continue
        viewStates[model.id] = ViewState(model, mainDispatcher = renderer.mainDispatcher, ioDispatcher = renderer.ioDispatcher)
    }
}
