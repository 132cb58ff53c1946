/*
 * Turns travel-mode strings into the integer vehicle codes declared here, matching the names
 * without regard to case.
 */
package com.quadarix.core;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * @hide
 */
public class MPTravelMode {

    public static final int VEHICLE_WALKING = 0;
    public static final int VEHICLE_BICYCLING = 1;
    public static final int VEHICLE_DRIVING = 2;
    public static final int VEHICLE_TRANSIT = 3;
    public static final int VEHICLE_NONE = 4;

    public static final String WALKING = "WALKING";
    public static final String BICYCLING = "BICYCLING";
    public static final String DRIVING = "DRIVING";
    public static final String TRANSIT = "TRANSIT";

    @Retention(RetentionPolicy.SOURCE)
    public @interface Vehicle {
    }

    /**
     * Upper-cases with Locale.ROOT so the match does not depend on the device language: "transit"
     * gives 3. A null, empty or unknown string such as "FLYING" falls through to VEHICLE_WALKING
     * (0), so this method never returns VEHICLE_NONE.
     */
    static public int toVehicle(String travelMode) {

        if (!TextUtils.isEmpty(travelMode)) {
            switch (travelMode.toUpperCase(Locale.ROOT)) {
                case WALKING:
                    return VEHICLE_WALKING;
                case BICYCLING:
                    return VEHICLE_BICYCLING;
                case DRIVING:
                    return VEHICLE_DRIVING;
                case TRANSIT:
                    return VEHICLE_TRANSIT;
            }
        }

        return VEHICLE_WALKING;
    }
}
