// Stands in for the Mapbox Maps SDK property com.mapbox.maps.plugin.logo.logo.
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.Plugin

val MapView.logo: LogoPlugin
    get() = getPlugin<LogoPlugin>(Plugin.MAPBOX_LOGO_PLUGIN_ID)
