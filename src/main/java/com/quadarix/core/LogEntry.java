/*
 * Builds one Gson-serialisable log record: create sets the domain and event, addParameter chains
 * key-value pairs, and the type and an ISO 8601 timestamp are filled in at construction.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

class LogEntry {

    @SerializedName("domain")
    private LogDomain domain;

    @SerializedName("name")
    private Event event;

    @SerializedName("parameters")
    private final HashMap<String, String> parameters = new HashMap<>();

    @SerializedName("logType")
    private EventType logType = EventType.LOG_EVENT;

    @SerializedName("date")
    private String date = HttpDateFormat.nowIso8601();


    /**
     * Private, so records come only from create.
     */
    private LogEntry() {
    }


    static LogEntry create(final LogDomain domain, final Event event) {
        LogEntry entry = new LogEntry();
        entry.event = event;
        entry.domain = domain;

        return entry;
    }


    LogEntry addParameter(final String key, final String value) {

        // A repeated key replaces the earlier value.
        parameters.put(key, value);

        return this;
    }
}
