/*
 * Names SDK areas for log entries. Gson writes each one as its @SerializedName string rather than
 * its constant name.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Description of main SDK parts
 */

enum LogDomain {
    @SerializedName("app_life_time")
    APP_LIFE_TIME,
    @SerializedName("configuration")
    CONFIGURATION,
    @SerializedName("search")
    SEARCH,
    @SerializedName("directions")
    DIRECTIONS,
    @SerializedName("live_data")
    LIVE_DATA,
    @SerializedName("location_sources")
    LOCATION_SOURCES,
    @SerializedName("map")
    MAP,
    @SerializedName("dataset_manager")
    DATASET_MANAGER
}
