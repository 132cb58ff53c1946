// Stands in for the Mapbox Maps SDK class com.mapbox.bindgen.None.
package com.mapbox.bindgen;

/** The empty value of a successful Expected. */
public final class None {
    private static final None NONE = new None();

    private None() {
    }

    public static None getInstance() {
        return NONE;
    }
}
