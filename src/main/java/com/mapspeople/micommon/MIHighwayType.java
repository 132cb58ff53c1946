package com.mapspeople.micommon;

/**
 * The way type of an edge. The lower-cased names are the graph's highway strings.
 */
public enum MIHighwayType {
    /**
     * Renaming a constant changes its lower-cased highway string too.
     */
    UNCLASSIFIED,
    RESIDENTIAL,
    SERVICE,
    FOOTWAY,
    RAMP,
    STEPS,
    ELEVATOR,
    ESCALATOR,
    TRAVELATOR,
    WHEELCHAIRRAMP,
    WHEELCHAIRLIFT,
    LADDER
}
