package com.quadarix.core;

/**
 * Listener for receiving callback when a floor change occurs.
 *
 */
public interface OnFloorUpdateListener {

    /**
     * Receive OnFloorUpdate callback with the current building at which the map is centered,
     * and the current active z-index.
     *
     * @param building that is currently at the center of the camera
     * @param zIndex   the floor that is selected
     */
    void onFloorUpdate(final MPBuilding building, final int zIndex);
}
