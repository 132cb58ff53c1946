/*
 * Holds one batch of log entries with its session data and API key, serialized by Gson under its
 * annotated names. A package counts as full after 2000 entries or 60 seconds from creation, and
 * LogManager then stamps its end time and sends it.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class LogPackage {

    @SerializedName("sessionId")
    private final String sessionId;
    @SerializedName("sessionData")
    private final SessionInfo sessionData;
    @SerializedName("entries")
    private final List<LogEntry> entries = new ArrayList<>(2000);
    @SerializedName("packageStart")
    private final long packageStart;
    @SerializedName("packageEnd")
    private long packageEnd;
    @SerializedName("apiKey")
    private final String apiKey;

    LogPackage(SessionInfo sessionData, String apiKey) {
        this.sessionData = sessionData;
        // The creation time in milliseconds also serves as the id that LogManager uses as the
        // package's file name.
        sessionId = String.valueOf(System.currentTimeMillis());
        packageStart = System.currentTimeMillis();
        this.apiKey = apiKey;
    }

    void addEntry(LogEntry entry) {
        // Locks on this package so that LogManager's serialization, which takes the same lock,
        // sees a consistent list.
        synchronized (this) {
            entries.add(entry);
        }
    }

    String getApiKey() {
        return apiKey;
    }

    String getSessionId() {
        return sessionId;
    }

    SessionInfo getSessionData() {
        return sessionData;
    }

    boolean isFull() {
        // Either limit is enough: 2000 entries after 5 seconds, or 10 entries at 60000 ms, both
        // count as full.
        return entries.size() >= 2000 || (System.currentTimeMillis() - packageStart) >= 60000;
    }

    void setPackageEnd() {
        packageEnd = System.currentTimeMillis();
    }
}
