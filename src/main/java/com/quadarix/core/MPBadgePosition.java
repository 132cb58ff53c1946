package com.quadarix.core;

import android.graphics.PointF;

/**
 * Defines the position of the badge relative the anchor of the marker.
 */
public class MPBadgePosition {


    /**
     * Badge position top right
     */
    public static final MPBadgePosition topRight = new MPBadgePosition(0.9f,0.1f);

    /**
     * Badge position top left
     */
    public static final MPBadgePosition topLeft = new MPBadgePosition(0.1f, 0.1f);

    /**
     * Badge position bottom right
     */
    public static final MPBadgePosition bottomRight = new MPBadgePosition(0.9f, 0.9f);

    /**
     * Badge position bottom left
     */
    public static final MPBadgePosition bottomLeft = new MPBadgePosition(0.1f, 0.9f);

    /**
     * Coordinates are fractions of the marker size, so 0.9 and 0.1 put the badge near the right
     * and top edges.
     */
    private final PointF point;


    /**
     * Package-private; only the four constants above are offered to callers.
     */
    MPBadgePosition(final float x, final float y) {
        this.point = new PointF(x, y);
    }

    PointF getPoint() {
        return point;
    }
}
