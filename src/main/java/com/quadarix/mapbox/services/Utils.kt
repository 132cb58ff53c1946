package com.quadarix.mapbox.services

import java.util.Locale
import kotlin.math.roundToInt

object Utils {
    /**
     * Converts distance given in meters to a human-readable string,
     * e.g. 2700.0 to "2700 m"
     *
     * @param meters Distance in meters.
     * @return Readable distance.
     */
    fun distanceToString(meters: Number): String =
        String.format(Locale.ROOT, "%.0f m", meters.toDouble())

    /**
     * Converts time given in seconds to a human-readable string,
     * e.g. 900.0 to "900 sec".
     *
     * @param seconds Time in seconds.
     * @return Readable time string.
     */
    fun timeToString(seconds: Number): String {
        // Rounds half up to the nearest whole second, e.g. 899.5 becomes "900 sec"; values beyond
        // the Int range clamp to its limits.
        val value = seconds.toDouble().roundToInt()
        return "$value sec"
    }
}
