/*
 * Fluent settings for one tile layer, passed to a map provider's addTileOverlay. Each setter
 * returns the same object so calls can be chained.
 */
package com.quadarix.core.models;

import com.quadarix.core.MPTileProvider;

/**
 * Settings for one tile layer handed to the map provider.
 */
public class MPTileOverlayOptions {

    /**
     * Null until setTileProvider is called.
     */
    private MPTileProvider tileProvider;
    /**
     * Defaults to 0 when not set.
     */
    private float zIndex;
    /**
     * Fading in is on unless setFadeIn(false) is called; new layers start visible and fully opaque
     * at transparency 0.
     */
    private boolean fadeIn = true;
    private boolean visible = true;
    private float transparency = 0f;

    public MPTileOverlayOptions setTileProvider(MPTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public MPTileOverlayOptions setZIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MPTileOverlayOptions setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public MPTileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getTransparency() {
        return transparency;
    }
}
