/*
 * Callback for a marker click; the boolean result reports whether the click was handled.
 */
package com.quadarix.core.models;

public interface MPOnMarkerClickListener {
    boolean onMarkerClick(MPIMarker marker);
}
