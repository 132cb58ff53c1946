package com.quadarix.core;

/**
 * Interface definition for a callback to be invoked when a new floor is selected on the floor picker.
 */
interface FloorSelectionListener {
    /**
     * Fired when a new floor is selected
     * @param floor The newly selected floor.
     */
    void onFloorSelected(final MPFloor floor);
}
