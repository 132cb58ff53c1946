package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Type of the event : Information log or debug log
 */
enum EventType {
    /**
     * Gson writes these names, not the constant names.
     */
    @SerializedName("event")
    LOG_EVENT,
    @SerializedName("debug")
    DEBUG_LOG
}
