/*
 * Second Gson type token for ArrayList<MPBuilding>; its constructor ignores the owner.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class BuildingListTypeB extends TypeToken<ArrayList<MPBuilding>> {
    BuildingListTypeB(BuildingCollectionLoader owner) {}
}
