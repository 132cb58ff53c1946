package com.quadarix.core;

/**
 * Interface callback class for receiving events when the floor selection changes
 */
public interface OnFloorSelectionChangedListener {
    /**
     * Callback class fires whenever the current floor selection has changed
     *
     * @param floorSelected the selected floor
     */
    void onFloorSelectionChanged(final MPFloor floorSelected);
}
