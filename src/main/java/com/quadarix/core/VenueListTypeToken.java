package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson type token that deserialises a JSON array into ArrayList<MPVenue>.
 */
class VenueListTypeToken extends TypeToken<ArrayList<MPVenue>> {

}
