/*
 * Lists the usage-statistics events. Gson writes each constant as its @SerializedName string, so
 * renaming a constant leaves the JSON value unchanged, while editing a string changes what is sent
 * and read.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Events that define statistics for an application usage
 */

enum Event {
    @SerializedName("sdk_loaded")
    SDK_LOADED,
    @SerializedName("quadarix_instantiated")
    QUADARIX_INSTANTIATED,
    @SerializedName("entered_foreground")
    ENTERED_FOREGROUND,
    @SerializedName("entered_background")
    ENTERED_BACKGROUND,
    @SerializedName("language_changed")
    LANGUAGE_CHANGED,
    @SerializedName("offline_mode_changed")
    OFFLINE_MODE_CHANGED,
    @SerializedName("search_performed")
    SEARCH_PERFORMED,
    /**
     * The constant name and the JSON value differ here: DIRECTIONS_PERFORMED is written as
     * "directions_requested".
     */
    @SerializedName("directions_requested")
    DIRECTIONS_PERFORMED,
    @SerializedName("directions_rendered")
    DIRECTIONS_RENDERED,
    @SerializedName("subscription_started")
    SUBSCRIPTION_STARTED,
    @SerializedName("subscription_stopped")
    SUBSCRIPTION_STOPPED,
    /**
     * Written to JSON as "livedata_enabled_for_map", whatever the constant is called.
     */
    @SerializedName("livedata_enabled_for_map")
    LIVEDATEA_ENABLED_FOR_MAP,
    @SerializedName("map_clicked")
    MAP_CLICKED,
    @SerializedName("clustering_enabled")
    CLUSTERING_ENABLED,
    @SerializedName("location_sources_registered")
    LOCATION_SOURCES_REGISTERED,
    @SerializedName("dataset_added")
    DATASET_ADDED,
    @SerializedName("dataset_removed")
    DATASET_REMOVED,
    @SerializedName("dataset_synchronized")
    DATASET_SYNCHRONIZED
}
