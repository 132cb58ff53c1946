// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.GroundOverlay.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A ground overlay on the stand-in map. It keeps what its options and setters give it and draws
 * nothing; remove() takes it off the map's list of ground overlays.
 */
public final class GroundOverlay {

    private final Collection<GroundOverlay> map;
    private final BitmapDescriptor image;
    private final LatLng position;
    private final float width;
    private final float height;
    private final float bearing;
    private final float zIndex;
    private final boolean clickable;
    private boolean visible;
    private Object tag;

    /**
     * Made by the stand-in GoogleMap.addGroundOverlay, which passes the list the overlay is kept in.
     */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> map) {
        this.map = map;
        this.image = options.image;
        this.position = options.position;
        this.width = options.width;
        this.height = options.height;
        this.bearing = options.bearing;
        this.zIndex = options.zIndex;
        this.clickable = options.clickable;
        this.visible = options.visible;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
