/*
 * Gson-mapped config holding the eventLoggingEnabled flag, which isLoggingAllowed reads and which
 * defaults to false.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

class LogConfig {

    @SerializedName("eventLoggingEnabled")
    private boolean eventLoggingEnabled;

    boolean isLoggingAllowed() {
        return eventLoggingEnabled;
    }

    void setEventLoggingEnabled(boolean eventLoggingEnabled) {
        this.eventLoggingEnabled = eventLoggingEnabled;
    }
}
