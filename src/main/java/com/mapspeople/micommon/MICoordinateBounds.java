package com.mapspeople.micommon;

/**
 * An axis-aligned box of coordinates, given northeast corner first.
 */
public final class MICoordinateBounds {

    private final MICoordinate northeast;
    private final MICoordinate southwest;

    /**
     * Northeast comes first; intersects assumes southwest is at or below and left of northeast.
     */
    public MICoordinateBounds(MICoordinate northeast, MICoordinate southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public MICoordinate getNortheast() {
        return northeast;
    }

    public MICoordinate getSouthwest() {
        return southwest;
    }

    /**
     * Edges count as shared, so a zero-size box on the border of another intersects it.
     */
    boolean intersects(MICoordinateBounds other) {
        // Example: a point box at (1, 1) intersects the box from (0, 0) to (1, 1).
        return southwest.getLat() <= other.northeast.getLat()
                && other.southwest.getLat() <= northeast.getLat()
                && southwest.getLng() <= other.northeast.getLng()
                && other.southwest.getLng() <= northeast.getLng();
    }
}
