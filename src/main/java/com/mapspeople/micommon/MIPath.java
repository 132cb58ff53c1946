package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * An ordered list of coordinates (a polyline or a polygon ring).
 */
public final class MIPath {

    private final ArrayList<MICoordinate> coordinates;

    public MIPath(ArrayList<MICoordinate> coordinates) {
        // The list is copied, so later changes to the caller's list do not reach this path; null
        // gives an empty path.
        this.coordinates = coordinates != null ? new ArrayList<>(coordinates) : new ArrayList<>(0);
    }

    /**
     * A copy: callers may reorder or extend it without changing this path.
     */
    public ArrayList<MICoordinate> getCoordinates() {
        return new ArrayList<>(coordinates);
    }
}
