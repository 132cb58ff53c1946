package com.quadarix.core;

/**
 * The behavior options applied to the map when a filter is set: camera movement, info window,
 * animation, floor change and zoom to fit.
 *
 * It is used together with {@link MapControl#setFilter(MPFilter, MPFilterBehavior, MPSuccessListener)}
 * and {@link MapControl#setFilter(java.util.List, MPFilterBehavior)}.
 */
public class MPFilterBehavior extends MPMapBehavior {

    /**
     * Default implementation of MPFilterBehavior: the camera moves to fit the filtered locations
     * over 500 ms, floor changes are allowed and no info window is shown.
     */
    public static final MPFilterBehavior DEFAULT = new MPFilterBehavior(
            true,
            false,
            500,
            true,
            true
    );

    /**
     * Package-private, so code outside the package gets instances only from DEFAULT or the
     * Builder.
     */
    MPFilterBehavior(boolean moveCamera, boolean showInfoWindow, int animationDuration, boolean allowFloorChange, boolean zoomToFit) {
        this.mMoveCamera = moveCamera;
        this.mShowInfoWindow = showInfoWindow;
        this.mAnimationDuration = animationDuration;
        this.mAllowFloorChange = allowFloorChange;
        this.mZoomToFit = zoomToFit;
    }

    /**
     * Builds a custom MPFilterBehavior, starting from the values of {@link #DEFAULT}.
     */
    public static class Builder implements MPMapBehavior.Builder {

        /**
         * Every field starts at the DEFAULT value, so an option left unset keeps the default
         * behavior.
         */
        private boolean moveCamera = DEFAULT.mMoveCamera;
        private boolean showInfoWindow = DEFAULT.mShowInfoWindow;
        private int animationDuration = DEFAULT.mAnimationDuration;
        private boolean allowFloorChange = DEFAULT.mAllowFloorChange;
        private boolean zoomToFit = DEFAULT.mZoomToFit;

        @Override
        public MPFilterBehavior build() {
            // Each build returns a new instance, and the Builder never changes DEFAULT itself.
            return new MPFilterBehavior(moveCamera, showInfoWindow, animationDuration, allowFloorChange, zoomToFit);
        }

        @Override
        public Builder setAllowFloorChange(boolean allowFloorChange) {
            this.allowFloorChange = allowFloorChange;
            return this;
        }

        @Override
        public Builder setAnimationDuration(int animationDuration) {
            // The duration is in milliseconds, like the 500 in DEFAULT, and is stored exactly as
            // given.
            this.animationDuration = animationDuration;
            return this;
        }

        @Override
        public Builder setMoveCamera(boolean moveCamera) {
            this.moveCamera = moveCamera;
            return this;
        }

        @Override
        public Builder setShowInfoWindow(boolean showInfoWindow) {
            this.showInfoWindow = showInfoWindow;
            return this;
        }

        @Override
        public Builder setZoomToFit(boolean zoomToFit) {
            this.zoomToFit = zoomToFit;
            return this;
        }
    }
}
