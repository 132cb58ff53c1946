package com.quadarix.core;

import java.util.List;

/**
 * Listener for locations being updated on a map view
 */
public interface OnWillUpdateLocationsOnMap {
    /**
     * Called when location on map are (re)drawn
     * @param locations list of the locations being drawn
     */
    void willUpdateLocationsOnMap(List<MPLocation> locations);
}
