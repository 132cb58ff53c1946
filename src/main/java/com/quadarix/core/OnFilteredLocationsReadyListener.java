package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

/**
 * Callback used when querying locations for several filters at once.
 */
interface OnFilteredLocationsReadyListener {
    /**
     * Triggered as soon as the results of every filter are ready
     *
     * @param results  One list of locations per filter, in the order the filters were given
     * @param miError  Null if everything was ok, a error code otherwise
     */
    void onLocationsReady(List<List<MPLocation>> results, MIError miError);
}
