// Stands in for the Mapbox Maps SDK function com.mapbox.maps.plugin.lifecycle.getLifecycle.
package com.mapbox.maps.plugin.lifecycle

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.Plugin

fun MapView.getLifecycle(): MapboxLifecyclePlugin? =
    getPlugin<MapboxLifecyclePlugin>(Plugin.MAPBOX_LIFECYCLE_PLUGIN_ID)
