// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.TileOverlayOptions.
package com.google.android.gms.maps.model;

/**
 * What a tile overlay is made from. Defaults as in the SDK (visible, fading in, opaque).
 */
public final class TileOverlayOptions {

    TileProvider tileProvider;
    boolean visible = true;
    boolean fadeIn = true;
    float transparency;
    float zIndex;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
