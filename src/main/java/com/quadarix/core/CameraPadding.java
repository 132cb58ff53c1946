package com.quadarix.core;

/**
 * Map view padding in pixels; start is the left side and end the right side.
 */
class CameraPadding {

    private final int left, top, right, bottom;

    CameraPadding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    int getLeft() {
        return left;
    }

    int getTop() {
        return top;
    }

    int getRight() {
        return right;
    }

    int getBottom() {
        return bottom;
    }

    /**
     * Start and end are always left and right, whatever the layout direction.
     */
    int getStart() {
        return left;
    }

    int getEnd() {
        return right;
    }
}
