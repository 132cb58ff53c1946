package com.quadarix.core;

/**
 * What kind of location an MPLocation is.
 */
public enum MPLocationBaseType {
    /**
     * Ordinals follow this declaration order, so reordering the constants changes ordinal()
     * values.
     */
    POI,
    AREA,
    ROOM,
    BUILDING,
    VENUE,
    FLOOR,
    ASSET
}
