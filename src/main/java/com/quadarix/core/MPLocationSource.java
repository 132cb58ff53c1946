package com.quadarix.core;

import java.util.List;

/**
 * A provider of locations identified by an integer id. Registered observers are told about
 * updates, deletions and status changes through MPLocationsObserver.
 */
public interface MPLocationSource {


    /**
     * Get the source identifier.
     *
     * @return Integer ID identifying the source.
     */
    int getSourceId();


    /**
     * Get the MPLocations provided by the source.
     *
     * @return List of MPLocations provided by the source.
     */
    List<MPLocation> getLocations();


    /**
     * Get the status of the MPLocationSource
     *
     * @return MPLocationSourceStatus
     */
    MPLocationSourceStatus getStatus();

    /**
     * Add location observer
     */
    void addLocationsObserver(MPLocationsObserver observer);


    /**
     * Remove location observer
     */
    void removeLocationsObserver(MPLocationsObserver observer);

    /**
     * Shuts down the source.
     */
    void terminate();

    /**
     * Clears the cache of this locationsource
     */
    void clearCache();
}
