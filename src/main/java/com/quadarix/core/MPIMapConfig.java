package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMapProvider;

/**
 * Base map configuration. Boxed Boolean fields stay null when the matching builder setter was
 * never called, so callers can tell "unset" from false.
 */
public abstract class MPIMapConfig {
    protected Context mContext;

    protected MPIMapProvider mMap;
    protected View mMapView;

    protected MPClusterIconAdapter mClusterIconAdapter;
    protected MPFloorSelectorInterface mFloorSelector;
    protected Boolean mShowFloorSelector;
    protected IInfoWindowAdapter mInfoWindowAdapter;
    protected Boolean mTileFadeInEnabled;
    protected Boolean mShowInfoWindowOnClickedLocation;
    protected Boolean mShowUserPosition;
    protected Typeface mTypeface;
    protected String mFontColor;
    protected Boolean mShowHalo;
    /**
     * Stays 0 when setMapLabelTextSize was never called.
     */
    protected int mFontTextSize;

    protected MPIMapConfig() {}

    /**
     * Subclasses supply build() and buildProvider() and pass a new instance to iBuild to copy the
     * shared settings.
     */
    public abstract static class Builder {

        protected Context mContext;
        protected View mMapView;

        /**
         * Never assigned in this builder; a subclass must set it before iBuild, which copies
         * whatever it holds at that moment.
         */
        protected MPIMapProvider mMap;

        private MPClusterIconAdapter clusterIconAdapter;
        private MPFloorSelectorInterface floorSelector;
        private Boolean showFloorSelector;
        private IInfoWindowAdapter infoWindowAdapter;
        private Boolean tileFadeInEnabled;
        private Boolean showInfoWindowOnLocationClicked;
        private Boolean showUserPosition;
        private Typeface fontTypeface;
        private String fontColor;
        private Boolean showFontHalo;
        private int fontTextSize;

        protected Builder(Context context, View mapView) {
            mContext = context;
            mMapView = mapView;
        }

        /**
         * Optional custom MPClusterIconAdapter for the QuadaRix provider.
         *
         * @param clusterIconAdapter MPClusterIconAdapter containing the custom methods for
         *                           cluster icons.
         * @return this builder object
         */
        public Builder setClusterIconAdapter(MPClusterIconAdapter clusterIconAdapter) {
            this.clusterIconAdapter = clusterIconAdapter;
            return this;
        }

        /**
         * Optional custom MPFloorSelector for the QuadaRix provider.
         *
         * @param floorSelector MPFloorSelectorInterface containing the custom behavior for the view.
         * @return this builder object
         */
        public Builder setFloorSelector(MPFloorSelectorInterface floorSelector) {
            this.floorSelector = floorSelector;
            return this;
        }

        /**
         * Optional custom IInfoWindowAdapter for the QuadaRix provider.
         *
         * @param infoWindowAdapter IInfoWindowAdapter containing the custom behavior for the location info window.
         * @return this builder object
         */
        public Builder setInfoWindowAdapter(IInfoWindowAdapter infoWindowAdapter) {
            this.infoWindowAdapter = infoWindowAdapter;
            return this;
        }

        /**
         * Enable/disable tile fade-in animation.
         *
         * @param enabled If true, enables tile fade-in animation.
         * @return this builder object.
         */
        public Builder setTileFadeInEnabled(boolean enabled) {
            this.tileFadeInEnabled = Boolean.valueOf(enabled);
            return this;
        }

        /**
         * Set a default font to be used for all labels.
         *
         * @param typeface A {@link Typeface} as default font for labels.
         * @param color    The default font color for labels as {@link String}.
         * @param showHalo Whether to show a halo around text.
         * @return this builder object.
         */
        public Builder setMapLabelFont(Typeface typeface, String color, boolean showHalo) {
            // The three font settings are always replaced together; a null typeface or color is
            // stored as given.
            this.fontTypeface = typeface;
            this.fontColor = color;
            this.showFontHalo = showHalo;
            return this;
        }

        /**
         * Set a default text size for the labels.
         *
         * @param textSize The default text size to be used for all labels.
         * @return this builder object.
         */
        public Builder setMapLabelTextSize(int textSize) {
            this.fontTextSize = textSize;
            return this;
        }

        /**
         * Enable/disable visibility of the floor selector.
         *
         * @param show Set to true, if the floor selector should be visible.
         * @return this builder object.
         */
        public Builder setShowFloorSelector(boolean show) {
            this.showFloorSelector = Boolean.valueOf(show);
            return this;
        }

        /**
         * Sets whether the click on a location marker automatically opens the location info window
         * or not.
         *
         * @param show true to show the info window on clicks, false otherwise
         * @return this builder object
         */
        public Builder setShowInfoWindowOnLocationClicked(boolean show) {
            this.showInfoWindowOnLocationClicked = Boolean.valueOf(show);
            return this;
        }

        public Builder setShowUserPosition(boolean show) {
            this.showUserPosition = Boolean.valueOf(show);
            return this;
        }

        /**
         * Copies every builder value onto the instance, including nulls for unset options, and
         * returns the same instance for chaining.
         */
        protected MPIMapConfig iBuild(MPIMapConfig instance) {

            instance.mContext                         = this.mContext;
            instance.mMap                             = this.mMap;
            instance.mMapView                         = this.mMapView;
            instance.mClusterIconAdapter              = this.clusterIconAdapter;
            instance.mShowFloorSelector               = this.showFloorSelector;
            instance.mFloorSelector                   = this.floorSelector;
            instance.mTileFadeInEnabled               = this.tileFadeInEnabled;
            instance.mInfoWindowAdapter               = this.infoWindowAdapter;
            instance.mShowInfoWindowOnClickedLocation = this.showInfoWindowOnLocationClicked;
            instance.mShowUserPosition                = this.showUserPosition;
            instance.mTypeface                        = this.fontTypeface;
            instance.mFontColor                       = this.fontColor;
            instance.mShowHalo                        = this.showFontHalo;
            instance.mFontTextSize                    = this.fontTextSize;

            return instance;
        }

        public abstract MPIMapConfig build();

        protected abstract MPIMapProvider buildProvider();
    }

    public MPClusterIconAdapter getClusterIconAdapter() {
        return mClusterIconAdapter;
    }

    public Context getContext() {
        return mContext;
    }

    public MPFloorSelectorInterface getFloorSelector() {
        return mFloorSelector;
    }

    public String getFontColor() {
        return mFontColor;
    }

    public int getFontTextSize() {
        return mFontTextSize;
    }

    public Typeface getFontTypeface() { return mTypeface; }

    public IInfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    public MPIMapProvider getMapProvider() {
        return mMap;
    }

    public View getMapView() {
        return mMapView;
    }

    /**
     * May return null when the builder setter was not called; unboxing it directly would throw.
     */
    public Boolean getShowFloorSelector() {
        return mShowFloorSelector;
    }

    public Boolean getShowFontHalo() {
        return mShowHalo;
    }

    public Boolean getShowInfoWindowOnClickedLocation() {
        return mShowInfoWindowOnClickedLocation;
    }

    public Boolean getShowUserPosition() {
        return mShowUserPosition;
    }

    public Boolean getTileFadeInEnabled() {
        return mTileFadeInEnabled;
    }
}
