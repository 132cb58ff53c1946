package com.mapspeople.micommon;

/**
 * The state of a location source.
 */
public enum MILocationSourceStatus {
    /**
     * The value that MILocationSource.status() reports for a source.
     */
    NOT_INITIALIZED,
    INITIALISING,
    AVAILABLE,
    UNAVAILABLE
}
