package com.quadarix.googlemaps.services.directions.enums

/** Traffic model of a directions query; the name in lower case is sent to the web service */
enum class TrafficModel {
    /**
     * Lower-cased names go out as is, so BEST_GUESS is sent as best_guess.
     */
    BEST_GUESS,
    PESSIMISTIC,
    OPTIMISTIC
}
