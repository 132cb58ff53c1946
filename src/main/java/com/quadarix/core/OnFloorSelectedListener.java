package com.quadarix.core;

/**
 * Called with the index of the floor that was just selected.
 */
public interface OnFloorSelectedListener {
    /**
     * Method invoked when a floor is selected
     *
     * @param selectedFloor index
     */
    void onFloorSelected(final int selectedFloor);
}
