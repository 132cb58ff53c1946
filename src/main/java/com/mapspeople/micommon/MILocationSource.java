package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * Supplies locations to the location service and tells its observers of changes.
 */
public interface MILocationSource {

    ArrayList<MILocation> getLocations();

    MILocationSourceStatus status();

    /**
     * Observers get later changes through MILocationsObserver, and each callback passes this
     * source.
     */
    void addLocationsObserver(MILocationsObserver observer);

    void removeLocationsObserver(MILocationsObserver observer);

    int sourceId();
}
