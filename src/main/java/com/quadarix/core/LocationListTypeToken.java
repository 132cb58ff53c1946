package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson type token that deserialises a JSON array into ArrayList<MPLocation>.
 */
class LocationListTypeToken extends TypeToken<ArrayList<MPLocation>> {

}
