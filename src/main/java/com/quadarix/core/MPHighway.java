/*
 * Holds the known highway types as name strings, int codes and relative speed factors. The static
 * methods convert between them: toSpeed and toCode take a name, and fromCode takes a code. Each
 * conversion falls back to the unclassified entry for null or unrecognised input, so none of them
 * fails on bad data.
 */
package com.quadarix.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Predefined Highway types.
 * <p>This class contains the constant values for the currently known Highway types, with their codes and speeds.</p>
 */

public class MPHighway {
    /**
     * Names match exactly and are case-sensitive, so "Steps" is not recognised.
     */
    public static final String FOOTWAY = "footway";
    public static final String RESIDENTIAL = "residential";
    public static final String SERVICE = "service";
    public static final String RAMP = "ramp";
    public static final String STEPS = "steps";
    public static final String ESCALATOR = "escalator";
    public static final String TRAVELATOR = "travelator";
    public static final String ELEVATOR = "elevator";
    public static final String WHEELCHAIRRAMP = "wheelchairramp";
    public static final String WHEELCHAIRLIFT = "wheelchairlift";
    public static final String LADDER = "ladder";
    public static final String UNCLASSIFIED = "unclassified";

    /**
     * Code 0 is reserved for unclassified, and the known types use 1 to 11.
     */
    public static final int FOOTWAY_CODE = 1;
    public static final int RESIDENTIAL_CODE = 2;
    public static final int SERVICE_CODE = 3;
    public static final int RAMP_CODE = 4;
    public static final int STEPS_CODE = 5;
    public static final int ESCALATOR_CODE = 6;
    public static final int TRAVELATOR_CODE = 7;
    public static final int ELEVATOR_CODE = 8;
    public static final int WHEELCHAIRRAMP_CODE = 9;
    public static final int WHEELCHAIRLIFT_CODE = 10;
    public static final int LADDER_CODE = 11;
    public static final int UNCLASSIFIED_CODE = 0;

    /**
     * Speeds are relative factors with 1 as the plain walking baseline. Steps at 0.5 count at half
     * that baseline, and a travelator at 1.3 faster than it.
     */
    public static final float FOOTWAY_SPEED = 1f;
    public static final float RESIDENTIAL_SPEED = 1f;
    public static final float SERVICE_SPEED = 1f;
    public static final float RAMP_SPEED = 0.7f;
    public static final float STEPS_SPEED = 0.5f;
    public static final float ESCALATOR_SPEED = 0.9f;
    public static final float TRAVELATOR_SPEED = 1.3f;
    public static final float ELEVATOR_SPEED = 1f;
    public static final float WHEELCHAIRRAMP_SPEED = 0.3f;
    public static final float WHEELCHAIRLIFT_SPEED = 0.3f;
    public static final float LADDER_SPEED = 0.25f;
    public static final float UNCLASSIFIED_SPEED = 1f;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Name {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface Code {}

    public static float toSpeed(@Name String name) {
        // A switch on a null String throws NullPointerException, so null is handled first and
        // returns 1, the same as the unclassified speed.
        if (name == null) {
            return 1;
        }
        // For example, "ramp" gives 0.7 and "ladder" gives 0.25.
        switch (name) {
            case FOOTWAY:
                return FOOTWAY_SPEED;
            case RESIDENTIAL:
                return RESIDENTIAL_SPEED;
            case SERVICE:
                return SERVICE_SPEED;
            case RAMP:
                return RAMP_SPEED;
            case STEPS:
                return STEPS_SPEED;
            case ESCALATOR:
                return ESCALATOR_SPEED;
            case TRAVELATOR:
                return TRAVELATOR_SPEED;
            case ELEVATOR:
                return ELEVATOR_SPEED;
            case WHEELCHAIRRAMP:
                return WHEELCHAIRRAMP_SPEED;
            case WHEELCHAIRLIFT:
                return WHEELCHAIRLIFT_SPEED;
            case LADDER:
                return LADDER_SPEED;
            // Any unrecognised name falls through to the unclassified speed.
            case UNCLASSIFIED:
            default:
                return UNCLASSIFIED_SPEED;
        }
    }

    /**
     * This is the inverse of toCode for known types. For example, fromCode(toCode("ladder")) goes
     * 11 to "ladder", and any code outside 0 to 11 gives "unclassified".
     */
    public static @Name String fromCode(@Code int code) {
        switch (code) {
            case FOOTWAY_CODE:
                return FOOTWAY;
            case RESIDENTIAL_CODE:
                return RESIDENTIAL;
            case SERVICE_CODE:
                return SERVICE;
            case RAMP_CODE:
                return RAMP;
            case STEPS_CODE:
                return STEPS;
            case ESCALATOR_CODE:
                return ESCALATOR;
            case TRAVELATOR_CODE:
                return TRAVELATOR;
            case ELEVATOR_CODE:
                return ELEVATOR;
            case WHEELCHAIRRAMP_CODE:
                return WHEELCHAIRRAMP;
            case WHEELCHAIRLIFT_CODE:
                return WHEELCHAIRLIFT;
            case LADDER_CODE:
                return LADDER;
            case UNCLASSIFIED_CODE:
            default:
                return UNCLASSIFIED;
        }
    }

    public static @Code int toCode(@Name String name) {
        // Null is checked before the switch for the same reason as in toSpeed, and it returns the
        // unclassified code 0.
        if (name == null) {
            return 0;
        }
        switch (name) {
            case FOOTWAY:
                return FOOTWAY_CODE;
            case RESIDENTIAL:
                return RESIDENTIAL_CODE;
            case SERVICE:
                return SERVICE_CODE;
            case RAMP:
                return RAMP_CODE;
            case STEPS:
                return STEPS_CODE;
            case ESCALATOR:
                return ESCALATOR_CODE;
            case TRAVELATOR:
                return TRAVELATOR_CODE;
            case ELEVATOR:
                return ELEVATOR_CODE;
            case WHEELCHAIRRAMP:
                return WHEELCHAIRRAMP_CODE;
            case WHEELCHAIRLIFT:
                return WHEELCHAIRLIFT_CODE;
            case LADDER:
                return LADDER_CODE;
            // Unknown names such as "Ladder" or "stairs" map to 0, so a round trip through
            // fromCode turns them into "unclassified".
            case UNCLASSIFIED:
            default:
                return UNCLASSIFIED_CODE;
        }
    }
}
