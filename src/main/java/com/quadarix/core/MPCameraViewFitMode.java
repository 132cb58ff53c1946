package com.quadarix.core;

/**
 * Defines how the camera is aligned when fitting a route in view.
 */
public enum MPCameraViewFitMode {
    /**
     * Always align the camera with the direction north.
     */
    NORTH_ALIGNED,
    /**
     * Align the camera with the first route step.
     */
    FIRST_STEP_ALIGNED,
    /**
     * Align the camera from the start to the end of the route.
     */
    START_TO_END_ALIGNED
}
