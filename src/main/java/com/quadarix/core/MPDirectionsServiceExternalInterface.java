package com.quadarix.core;

/**
 * Implementations deliver their result through the listener passed in, not through a return value.
 */
@SuppressWarnings("unused")
public interface MPDirectionsServiceExternalInterface
{
    /**
     * Performs a route query using the given input parameters. Receives the result
     * in the OnRouteResultListener listener specified.
     *
     * @param origin MPPoint representing the start point for this directions query
     * @param destination MPPoint representing the destination for this directions query
     * @param config An MPDirectionsConfig object (containing advanced directions query configuration information) for this directions query
     * @param listener The listener that is responsible for receiving the data in the form an MPRoute object
     */
    void query(MPPoint origin, MPPoint destination, MPDirectionsConfig config, OnRouteResultListener listener);
}
