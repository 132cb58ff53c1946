package com.quadarix.googlemaps.services.directions.enums

/** Units of a directions query; the name in lower case is sent to the web service */
enum class Units {
    /**
     * The distance matrix sends this too, as its units parameter.
     */
    METRIC,
    IMPERIAL
}
