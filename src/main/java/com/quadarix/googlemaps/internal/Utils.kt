package com.quadarix.googlemaps.internal

import android.graphics.Color
import com.google.android.gms.maps.model.Marker
import kotlin.math.roundToInt

/**
 * Internal
 * Internal Utilities and extensions needed for the drawing layer
 */
class Utils {

    //color is expected to be in the format #RRGGBB or #AARRGGBB
    companion object {
        /**
         * Internal
         * Parses a hex color and float opacity to a color int with [a][r][g][b]
         * It defaults to alpha 255 (or 1f opacity) when the alpha is not defined
         */
        fun convertColorInt(color: String?, opacity: Float?): Int? {
            color ?: return null // Color is not defined
            // Color.parseColor throws IllegalArgumentException on unknown formats. Any parsed
            // alpha is replaced: "#80FF0000" with opacity 0.5 gives 0x80FF0000, and null opacity
            // gives alpha 0xFF. Opacity is not clamped to 0..1.
            val parsedColor = Color.parseColor(color)

            //Last 255 in color is the default alpha
            return parsedColor and 0xFFFFFF or ((opacity?.times(255)?.roundToInt() ?: 255) shl 24)
        }
    }
}

internal val Any.TAG: String
    get() {
        val tag = javaClass.simpleName
        // Names are cut to 23 characters, the length limit Android logging places on tags on older
        // releases.
        return if (tag.length > 23) tag.substring(0, 23) else tag
    }

internal fun Marker?.safeAccess(): Marker? {
    // A marker whose tag is null is treated as absent, so callers get null.
    if (this?.tag == null) return null
    return this
}

internal infix fun Marker?.safeApply(block: Marker.() -> Unit) {
    if (this?.tag != null) {
        this.block()
    }
}

@JvmName("safeAccessOf")
internal fun safeAccess(marker: Marker?): Marker? = marker.safeAccess()

@JvmName("safeApplyTo")
internal fun safeApply(marker: Marker?, block: Marker.() -> Unit) = marker.safeApply(block)
