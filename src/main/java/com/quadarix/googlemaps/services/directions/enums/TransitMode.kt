package com.quadarix.googlemaps.services.directions.enums

/** Transit modes of a directions query; the name in lower case is sent to the web service */
enum class TransitMode {
    /**
     * Renaming a constant changes the value sent to the web service.
     */
    BUS,
    SUBWAY,
    TRAIN,
    TRAM,
    RAIL
}
