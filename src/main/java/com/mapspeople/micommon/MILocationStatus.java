package com.mapspeople.micommon;

/**
 * Status flags of a location or group.
 */
public enum MILocationStatus {
    /** Enabled. */
    ACTIVE,
    /** Outside its active period: inactive whatever else is set. */
    FORCEINACTIVE,
    /** Found by searches. */
    SEARCHABLE
}
