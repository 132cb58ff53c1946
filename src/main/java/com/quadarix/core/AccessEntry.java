/*
 * Gson-mapped pair of an index and its restriction strings; RoutingGraph keys its node and edge
 * access maps by that index.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class AccessEntry {
    @SerializedName("index")
    public int mappingIndex;

    @SerializedName("restrictions")
    public List<String> restrictions;
}
