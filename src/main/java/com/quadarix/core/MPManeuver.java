/*
 * Names maneuver kinds as string constants and picks one from a turn angle in degrees, using eight
 * 45-degree sectors centred on straight ahead, the right turns, the U-turn at 180 and the left
 * turns.
 */
package com.quadarix.core;

public class MPManeuver {

    public static final String FERRY                = "ferry";
    public static final String FERRYTRAIN           = "ferry-train";
    public static final String FORK_LEFT            = "fork-left";
    public static final String FORK_RIGHT           = "fork-right";
    public static final String KEEP_LEFT            = "keep-left";
    public static final String KEEP_RIGHT           = "keep-right";
    public static final String LEFT                 = "turn-left";
    public static final String LEFT_SHARP           = "turn-sharp-left";
    public static final String LEFT_SLIGHT          = "turn-slight-left";
    public static final String MERGE                = "merge";
    public static final String RAMP_LEFT            = "ramp-left";
    public static final String RAMP_RIGHT           = "ramp-right";
    public static final String RIGHT                = "turn-right";
    public static final String RIGHT_SHARP          = "turn-sharp-right";
    public static final String RIGHT_SLIGHT         = "turn-slight-right";
    public static final String ROUNDABOUT_LEFT      = "roundabout-left";
    public static final String ROUNDABOUT_RIGHT     = "roundabout-right";
    public static final String STRAIGHT_AHEAD       = "straight";
    public static final String STRAIGHT_AHEAD_VIA_ELEVATOR= "straight-v-elevator";
    public static final String STRAIGHT_AHEAD_VIA_STAIRS= "straight-v-stairs";
    /**
     * The qualified name lets this read U_TURN_LEFT before its declaration; as a compile-time
     * constant it resolves to "uturn-left", which is what getManeuver returns for the sector
     * around 180 degrees.
     */
    public static final String U_TURN               = MPManeuver.U_TURN_LEFT;
    public static final String U_TURN_LEFT          = "uturn-left";
    public static final String U_TURN_RIGHT         = "uturn-right";

    public MPManeuver() {
    }

    public static String getManeuver(float angle) {

        String maneuver;
        // Checks run from the top sector down, each boundary being 22.5 plus a multiple of 45, and
        // the first match wins; for example 100 fails 337.5 through 112.5 and passes 67.5, giving
        // RIGHT, while 350 passes the first check and is straight.
        if (angle > 22.5 + (45 * 7)) {
            maneuver = STRAIGHT_AHEAD;
        } else if (angle > 22.5 + (45 * 6)) {
            maneuver = LEFT_SLIGHT;
        } else if (angle > 22.5 + (45 * 5)) {
            maneuver = LEFT;
        } else if (angle > 22.5 + (45 * 4)) {
            maneuver = LEFT_SHARP;
        } else if (angle > 22.5 + (45 * 3)) {
            maneuver = U_TURN;
        } else if (angle > 22.5 + (45 * 2)) {
            maneuver = RIGHT_SHARP;
        } else if (angle > 22.5 + (45 * 1)) {
            maneuver = RIGHT;
        } else if (angle > 22.5 + (45 * 0)) {
            maneuver = RIGHT_SLIGHT;
        } else {
            maneuver = STRAIGHT_AHEAD;
        }

        return maneuver;
    }
}
