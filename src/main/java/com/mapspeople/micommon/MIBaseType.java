package com.mapspeople.micommon;

/**
 * The kind of a location.
 */
public enum MIBaseType {
    /**
     * Adding or reordering constants shifts their ordinals.
     */
    POI,
    AREA,
    ROOM,
    FLOOR,
    BUILDING,
    VENUE,
    ASSET
}
