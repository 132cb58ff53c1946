/*
 * Callback with the marker whose info window was clicked or closed.
 */
package com.quadarix.core.models;

public interface MPOnInfoWindowClickListener {
    void onInfoWindowClick(MPIMarker marker);
}
