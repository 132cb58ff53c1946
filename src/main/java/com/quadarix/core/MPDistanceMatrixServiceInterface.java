package com.quadarix.core;

import java.util.List;

/**
 * A service that computes a distance matrix between a list of origins and a list of destinations.
 * Implemented by the SDK's own matrix service and by the map providers' outdoor matrix services.
 */
public interface MPDistanceMatrixServiceInterface
{
    /**
     * Requests the matrix; the result is delivered to the listener with one row per origin and one
     * element per destination.
     *
     * @param origins      the origin points
     * @param destinations the destination points
     * @param listener     receives the matrix or an error
     * @param isOrigin     whether the origin of the route is the indoor side of the request
     */
    void getMatrix(List<MPPoint> origins, List<MPPoint> destinations, OnDistanceMatrixResultListener listener, boolean isOrigin);
}
