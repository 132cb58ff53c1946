package com.quadarix.core;

/**
 * Called with the building found at the camera centre after the camera state changes.
 */
public interface OnBuildingFoundAtCameraTargetListener {
    /**
     * Return the MPBuilding found at the camera centre point after a camera state change
     *
     * @param entity the building that was found
     */
    void onBuildingFoundAtCameraTargetListener(MPBuilding entity);
}
