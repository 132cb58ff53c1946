package com.quadarix.core;

/**
 * This class is used to determine the status of a particular element in a Distance Matrix.
 */
public class MPDistanceMatrixElementStatus {
    /**
     * This Element status means that the distance matrix was calculated successfully.
     */
    public static final String OK = "OK";

    /**
     * This Element status means that there was no route found between the start point and the end point.
     */
    public static final String ZERO_RESULTS = "ZERO_RESULTS";
    /**
     * This Element status means that it was not possible to calculate a distance matrix with the given input parameters.
     */
    public static final String NOT_FOUND = "NOT_FOUND";
    /**
     * This Element status means that it was not possible to calculate a distance matrix, because the total route length exceeds the max limit.
     */
    public static final String MAX_ROUTE_LENGTH_EXCEEDED = "MAX_ROUTE_LENGTH_EXCEEDED";
}
