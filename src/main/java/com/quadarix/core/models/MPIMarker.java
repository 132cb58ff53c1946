package com.quadarix.core.models;

/**
 * A marker on the map, known by the id of the location it shows.
 */
public interface MPIMarker {
    /**
     * Returns that location id, so a clicked marker can be traced to its location.
     */
    String getId();
}
