// Stands in for the Mapbox Maps SDK functions com.mapbox.maps.plugin.gestures.addOnMapClickListener, removeOnMapClickListener and addOnMoveListener.
package com.mapbox.maps.plugin.gestures

import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.Plugin

fun MapboxMap.addOnMapClickListener(onMapClickListener: OnMapClickListener) {
    getPlugin<GesturesPlugin>(Plugin.MAPBOX_GESTURES_PLUGIN_ID).addOnMapClickListener(onMapClickListener)
}

fun MapboxMap.removeOnMapClickListener(onMapClickListener: OnMapClickListener) {
    getPlugin<GesturesPlugin>(Plugin.MAPBOX_GESTURES_PLUGIN_ID).removeOnMapClickListener(onMapClickListener)
}

fun MapboxMap.addOnMoveListener(onMoveListener: OnMoveListener) {
    getPlugin<GesturesPlugin>(Plugin.MAPBOX_GESTURES_PLUGIN_ID).addOnMoveListener(onMoveListener)
}
