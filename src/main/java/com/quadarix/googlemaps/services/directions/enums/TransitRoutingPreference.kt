package com.quadarix.googlemaps.services.directions.enums

/** Preference for transit routes; the name in lower case is sent to the web service */
enum class TransitRoutingPreference {
    /**
     * Sent as less_walking or fewer_transfers; renaming a constant changes the request.
     */
    LESS_WALKING,
    FEWER_TRANSFERS
}
