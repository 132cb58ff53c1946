/*
 * Gson type token for ArrayList<MPBuilding>; the constructor ignores its owner argument.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class BuildingListTypeA extends TypeToken<ArrayList<MPBuilding>> {
    BuildingListTypeA(BuildingCollectionLoader owner) {}
}
