/*
 * Callback registered through MapControl.setOnLocationSelectedListener, given a location and
 * returning a boolean.
 */
package com.quadarix.core;

public interface OnLocationSelectedListener {
    boolean onLocationSelected(MPLocation location);
}
