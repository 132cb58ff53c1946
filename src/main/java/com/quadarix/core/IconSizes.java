/*
 * Shared icon constants: the default and my-location icon sizes, the my-location drawable, and a
 * default model scale of 1.
 */
package com.quadarix.core;

class IconSizes {

    static final MPIconSize defaultIconSize = new MPIconSize(20,20);

    static final class MyLocationIcon {
        static final MPIconSize myLocationSize = new MPIconSize(23,23);
        static final int myLocationDrawable = R.drawable.misdk_ic_my_location;
    }

    static final class Defaults {
        static final Float defaultScale = 1f;
    }
}
