package com.quadarix.core;

/**
 * Listener interface for QuadaRix Live Location updates
 *
 */
public interface OnLiveLocationUpdateListener {
    /**
     * Real-time (live update) data received after the initial data set has been loaded.
     * Used for the {@link LiveDataController#subscribe(String, OnLiveLocationUpdateListener)}
     * @param locations The changed location data to be added/updated
     */
    void onLocationReceivedLiveUpdate(final MPLocation locations);

}
