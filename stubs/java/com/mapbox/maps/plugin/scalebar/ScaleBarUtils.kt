// Stands in for the Mapbox Maps SDK property com.mapbox.maps.plugin.scalebar.scalebar.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.Plugin

val MapView.scalebar: ScaleBarPlugin
    get() = getPlugin<ScaleBarPlugin>(Plugin.MAPBOX_SCALEBAR_PLUGIN_ID)
