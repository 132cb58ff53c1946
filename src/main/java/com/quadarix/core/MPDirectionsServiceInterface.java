package com.quadarix.core;

/**
 * No listener is taken here, so any result has to be delivered by the implementation itself.
 */
public interface MPDirectionsServiceInterface
{
    /**
     * Performs a route query using the given input parameters.
     *
     * @param origin MPPoint representing the start point for this directions query
     * @param destination MPPoint representing the destination for this directions query
     */
    void query(MPPoint origin, MPPoint destination);
}
