package com.quadarix.googlemaps.services.directions.enums

/** Travel mode of a directions query; the name in lower case is sent to the web service */
enum class TravelMode {
    /**
     * The distance matrix sends this too, as its mode parameter.
     */
    DRIVING,
    WALKING,
    BICYCLING,
    TRANSIT
}
