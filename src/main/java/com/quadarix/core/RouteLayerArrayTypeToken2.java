package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for RouteLayer[]; RouteLayerLoader uses it for string input.
 */
class RouteLayerArrayTypeToken2 extends TypeToken<RouteLayer[]> {

}
