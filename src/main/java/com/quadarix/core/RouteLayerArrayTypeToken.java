package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for RouteLayer[]; RouteLayerLoader uses it for stream input.
 */
class RouteLayerArrayTypeToken extends TypeToken<RouteLayer[]> {

}
