package com.quadarix.core;

/**
 * This class is an implementation of the selection behavior options related to selecting a location and the corresponding UI elements.
 *
 * It is primarily used together with QuadaRix methods that have an optional parameter for MapBehavior.
 */
public class MPSelectionBehavior extends MPMapBehavior{

    /**
     * Default implementation of MPSelectionBehavior
     */
    public static final MPSelectionBehavior DEFAULT = new MPSelectionBehavior(
            true,
            true,
            500,
            true,
            true
    );

    /**
     * Creates a behavior with the given options; use {@link Builder} to make custom instances.
     */
    MPSelectionBehavior(boolean moveCamera, boolean showInfoWindow, int animationDuration, boolean allowFloorChange, boolean zoomToFit){

        // Package-private, so code outside this package gets instances from DEFAULT or the
        // Builder. Values are stored as given, without checks.
        this.mMoveCamera = moveCamera;
        this.mShowInfoWindow = showInfoWindow;
        this.mAnimationDuration = animationDuration;
        this.mAllowFloorChange = allowFloorChange;
        this.mZoomToFit = zoomToFit;

    }

    /**
     * This class is used to build an custom instance of MPSelectionBehavior. By default all fields are true.
     * Note that the behaviors marked as default is the behavior that will be applied to the map
     * unless otherwise specified.
     *
     * <pre>{@code
     *        MPSelectionBehavior behavior = new MPSelectionBehavior.Builder()
     *                 .setMoveCamera(false)
     *                 .setShowInfoWindow(false)
     *                 .build();
     * }</pre>
     *
     * @see #build()
     * @see #setMoveCamera(boolean)
     * @see #setShowInfoWindow(boolean)
     * @see #setAnimationDuration(int)
     */
    public static class Builder implements MPMapBehavior.Builder{

        private boolean moveCamera;
        private boolean showInfoWindow;
        private int animationDuration;
        private boolean allowFloorChange;
        private boolean zoomToFit;

        /**
         * Starts from DEFAULT's values, so changing DEFAULT changes every builder's starting
         * point. Those values are: camera moves, info window shown, 500 ms animation, floor change
         * allowed, zoom to fit.
         */
        public Builder(){

            this.allowFloorChange = DEFAULT.mAllowFloorChange;
            this.moveCamera = DEFAULT.mMoveCamera;
            this.animationDuration = DEFAULT.mAnimationDuration;
            this.showInfoWindow = DEFAULT.mShowInfoWindow;
            this.zoomToFit = DEFAULT.mZoomToFit;
        }

        /**
         * Construct an object that holds the specified map behaviors.
         *
         * @return MPSelectionBehavior used to specify how the map will change when making a selection
         */
        @Override
        public MPSelectionBehavior build() {
            // Each build returns a new instance, so the builder can be changed and reused
            // afterwards.
            return new MPSelectionBehavior(this.moveCamera,this.showInfoWindow,this.animationDuration,this.allowFloorChange, this.zoomToFit);
        }

        /**
         * Habilitate the Floor Change on selection of a POI. The default value is true.
         *
         * @param floorChange
         * **/
        @Override
        public Builder setAllowFloorChange(boolean floorChange) {
            this.allowFloorChange = floorChange;
            return this;
        }

        /**
         * Habilitate a transition to be made on selection of a POI. The default value is 500.
         *
         * @param duration milliseconds
         */
        @Override
        public Builder setAnimationDuration(int duration) {
            // Not validated; zero or negative values are passed on unchanged.
            this.animationDuration = duration;
            return this;
        }

        /**
         * Controls if the camera is moved to the given location. When false,
         * QuadaRix won't apply any animation to the map.
         *
         * Default is true.
         *
         * @param moveCamera Boolean value
         */
        @Override
        public Builder setMoveCamera(boolean moveCamera) {
            this.moveCamera = moveCamera;
            return this;
        }

        /**
         * Controls if the map will show an info window on the selected POI.
         * When false, the info-window is not displayed
         *
         * Default is true
         *
         * @param showInfoWindow
         */
        @Override
        public Builder setShowInfoWindow(boolean showInfoWindow) {
            this.showInfoWindow = showInfoWindow;
            return this;



        }

        /**
         * Controls if the camera zoom to fit geometries of location.
         * If false, only camera location position is used.
         *
         */
        @Override
        public Builder setZoomToFit(boolean zoomToFit) {


            this.zoomToFit = zoomToFit;
            return this;
        }
    }

}
