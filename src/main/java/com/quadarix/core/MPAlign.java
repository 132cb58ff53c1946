package com.quadarix.core;

/**
 * Align defines the relative position of an icon or label compared to the anchor (aligns marker rendering position with its geographic position).
 */
public enum MPAlign {

    /**
     * left top
     */
    LEFT_TOP,
    /**
     * right top
     */
    RIGHT_TOP,
    /**
     * left bottom
     */
    LEFT_BOTTOM,
    /**
     * right bottom
     */
    RIGHT_BOTTOM,
    /**
     * center
     */
    CENTER,
    /**
     * center left
     */
    CENTER_LEFT,
    /**
     * center right
     */
    CENTER_RIGHT,
    /**
     * center top
     */
    CENTER_TOP,
    /**
     * center bottom
     */
    CENTER_BOTTOM
}
