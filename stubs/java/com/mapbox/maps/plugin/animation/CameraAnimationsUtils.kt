// Stands in for the Mapbox Maps SDK functions com.mapbox.maps.plugin.animation.flyTo and camera.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.Plugin

val MapView.camera: CameraAnimationsPlugin
    get() = getPlugin<CameraAnimationsPlugin>(Plugin.MAPBOX_CAMERA_PLUGIN_ID)

fun MapboxMap.flyTo(cameraOptions: com.mapbox.maps.CameraOptions, animationOptions: MapAnimationOptions? = null) {
    getPlugin<CameraAnimationsPlugin>(Plugin.MAPBOX_CAMERA_PLUGIN_ID).flyTo(cameraOptions, animationOptions)
}
