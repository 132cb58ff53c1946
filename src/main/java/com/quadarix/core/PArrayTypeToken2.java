/*
 * Gson TypeToken capturing RoutingGraph[], used by TileLoader when parsing strings.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class PArrayTypeToken2 extends TypeToken<RoutingGraph[]> {
    PArrayTypeToken2(TileLoader loader) {}
}
