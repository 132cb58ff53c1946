// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.TileOverlay.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A tile overlay on the stand-in map. It keeps its options and asks its provider for no tiles,
 * since nothing is drawn; remove() takes it off the map's list of tile overlays.
 */
public final class TileOverlay {

    private final Collection<TileOverlay> map;
    private final TileProvider tileProvider;
    private final boolean fadeIn;
    private final float transparency;
    private final float zIndex;
    private boolean visible;

    /**
     * Made by the stand-in GoogleMap.addTileOverlay, which passes the list the overlay is kept in.
     */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> map) {
        this.map = map;
        this.tileProvider = options.tileProvider;
        this.fadeIn = options.fadeIn;
        this.transparency = options.transparency;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
    }

    /**
     * Nothing is cached, since no tile is fetched.
     */
    public void clearTileCache() {
    }

    public void remove() {
        map.remove(this);
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public float getTransparency() {
        return transparency;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
