package com.quadarix.googlemaps.services.directions.enums

/** Features a directions query avoids; the name in lower case is sent to the web service */
enum class Avoid {
    /**
     * Constant names must match the service's values once lower-cased; renaming one changes the
     * request.
     */
    TOLLS,
    HIGHWAYS,
    FERRIES,
    INDOOR
}
