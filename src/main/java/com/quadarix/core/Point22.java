package com.quadarix.core;

/**
 * Mutable pair of float coordinates with package-visible fields.
 */
class Point22 {

    float xCoord, yCoord;

    public Point22(float xCoord, float yCoord) {

        this.xCoord = xCoord;
        this.yCoord = yCoord;
    }
}
