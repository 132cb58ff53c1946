/*
 * Four lifecycle states of a location source; toString returns a label identical to each
 * constant's name.
 */
package com.quadarix.core;

public enum MPLocationSourceStatus {
    NOT_INITIALIZED("NOT_INITIALIZED"),
    INITIALISING("INITIALISING"),
    AVAILABLE("AVAILABLE"),
    UNAVAILABLE("UNAVAILABLE");

    private final String label;

    private MPLocationSourceStatus(String s) {
        label = s;
    }

    @Override
    public String toString() {
        return label;
    }
}
