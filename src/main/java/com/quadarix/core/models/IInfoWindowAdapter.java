/*
 * Callbacks a map provider uses to build a marker's info window views.
 */
package com.quadarix.core.models;

import android.view.View;

public interface IInfoWindowAdapter {
    View getInfoContents(MPIMarker marker);
    View getInfoWindow(MPIMarker marker);
}
