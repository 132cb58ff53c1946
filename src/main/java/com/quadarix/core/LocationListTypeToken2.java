package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A subclass of TypeToken Using the explicit extends ArrayList<MPLocation> tells
 * gson how to deserialize the json since the actual type is not available
 */
class LocationListTypeToken2 extends TypeToken<ArrayList<MPLocation>> {
    LocationListTypeToken2(LocationCollectionLoader owner) {}
}
