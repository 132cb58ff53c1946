// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.types.StyleTransition.
package com.mapbox.maps.extension.style.types

class StyleTransition private constructor(val duration: Long?) {
    class Builder {
        private var duration: Long? = null

        fun duration(duration: Long): Builder = apply { this.duration = duration }

        fun build(): StyleTransition = StyleTransition(duration)
    }
}
