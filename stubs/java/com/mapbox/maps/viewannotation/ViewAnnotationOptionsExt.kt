// Stands in for the Mapbox Maps SDK function com.mapbox.maps.viewannotation.viewAnnotationOptions.
package com.mapbox.maps.viewannotation

import com.mapbox.maps.ViewAnnotationOptions

fun viewAnnotationOptions(block: ViewAnnotationOptions.Builder.() -> Unit): ViewAnnotationOptions =
    ViewAnnotationOptions.Builder().apply(block).build()
