package com.mapspeople.micommon;

/**
 * The rules {@link MIPathOptimization} may apply inside a room.
 */
public enum MIPathOptimizationStrategy {
    /** Replace runs of edges by straight lines that keep the tolerance from walls and obstacles. */
    LINEOFSIGHT,
    /** Where no line keeps the tolerance, still take a straight line that stays inside the room. */
    ALWAYSOPTIMIZE,
    /** Drop a node where the path turns back on itself, when the shortcut is clear. */
    OVERSHOOTPREVENTION
}
