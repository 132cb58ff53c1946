package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A subclass of TypeToken Using the explicit extends ArrayList<MPVenue> tells gson how to deserialize the json since the actual type is not available
 */
class VenueListStringTypeToken extends TypeToken<ArrayList<MPVenue>> {
    /**
     * Only the type argument matters; the constructor keeps no state.
     */
    VenueListStringTypeToken(VenueCollectionLoader owner) {}
}
