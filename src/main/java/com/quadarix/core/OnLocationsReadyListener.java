package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

/**
 * Callback used when querying locations: is triggered as soon as the results are ready.
 */
public interface OnLocationsReadyListener {
    /**
     * Triggered as soon as the location results are ready
     *
     * @param results  The list of Locations results
     * @param miError  Null if everything was ok, a error code otherwise
     */
    void onLocationsReady(List<MPLocation> results, MIError miError);
}
