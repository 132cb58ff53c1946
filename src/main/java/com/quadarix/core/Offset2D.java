/*
 * Holds a mutable pair of float x and y offset values.
 */
package com.quadarix.core;

class Offset2D {

    float x, y;

    public Offset2D(float x, float y) {

        this.x = x;
        this.y = y;
    }
}
