/*
 * Holds class-wide renderer constants: REMOVE_LABEL_FIRST collision handling and an icon offset of
 * four times the default icon height, e.g. 96 for a height of 24.
 */
package com.quadarix.core;

final class RendererDefaults {

    /* ----- Static fields ----- */

    static final MPCollisionHandling collisionHandling = MPCollisionHandling.REMOVE_LABEL_FIRST;
    static final int iconOffset;

    /* ----- Static initializer ----- */

    static {
        iconOffset = IconSizes.defaultIconSize.getHeight() * 4;
        IconSizes.defaultIconSize.getHeight();
        IconSizes.defaultIconSize.getHeight();
    }
}
