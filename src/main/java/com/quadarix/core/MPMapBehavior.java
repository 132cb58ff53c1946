/*
 * Carries map behavior options read through getters; Gson fills the fields from the JSON keys
 * named in the annotations, and the nested Builder interface declares chained setters that end in
 * build().
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

public class MPMapBehavior {

    @SerializedName("allowFloorChange") protected boolean mAllowFloorChange = false;
    /**
     * Zero unless set or given in the JSON.
     */
    @SerializedName("animationDuration") protected int mAnimationDuration = 0;
    /**
     * With no initializer this flag starts false, the Java default, matching the explicit values
     * of the other flags.
     */
    @SerializedName("moveCamera") protected boolean mMoveCamera;
    @SerializedName("showInfoWindow") protected boolean mShowInfoWindow = false;
    @SerializedName("zoomToFit") protected boolean mZoomToFit = false;

    public boolean getAllowFloorChange() {
        return mAllowFloorChange;
    }
    public int getAnimationDuration() {
        return mAnimationDuration;
    }
    public boolean getMoveCamera() {
        return mMoveCamera;
    }
    public boolean getShowInfoWindow() {
        return mShowInfoWindow;
    }
    public boolean getZoomToFit() {
        return mZoomToFit;
    }

    public interface Builder {
        MPMapBehavior build();

        Builder setAllowFloorChange(boolean allowFloorChange);

        Builder setAnimationDuration(int animationDuration);

        Builder setMoveCamera(boolean moveCamera);

        Builder setShowInfoWindow(boolean showInfoWindow);

        Builder setZoomToFit(boolean zoomToFit);
    }
}
