// Stand-in for the Google Maps SDK class com.google.android.gms.maps.MapsInitializer.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * The stand-in map needs no set-up, so initializing always succeeds.
 */
public final class MapsInitializer {

    /** ConnectionResult.SUCCESS in Play services. */
    private static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    /**
     * Always SUCCESS here; the SDK returns an error code when Play services are unavailable.
     */
    public static synchronized int initialize(Context context) {
        return SUCCESS;
    }
}
