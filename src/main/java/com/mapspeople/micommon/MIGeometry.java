package com.mapspeople.micommon;

/**
 * The position (anchor point) and bounding box of a location.
 */
public final class MIGeometry {

    final MICoordinate position;
    final MICoordinateBounds bounds;

    /**
     * When bounds is null, a search uses the position as a zero-size box.
     */
    public MIGeometry(MICoordinate position, MICoordinateBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }
}
