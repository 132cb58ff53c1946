package com.quadarix.core;

/**
 * A point in projected (x, y) space.
 */
class Point2 {

    /**
     * The fields are final, so a Point2 never changes after construction.
     */
    final double x, y;

    Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
