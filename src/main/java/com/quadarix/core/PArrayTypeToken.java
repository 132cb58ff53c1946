/*
 * Gson TypeToken capturing RoutingGraph[], used by TileLoader when parsing streams.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class PArrayTypeToken extends TypeToken<RoutingGraph[]> {
    PArrayTypeToken(TileLoader loader) {}
}
