// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.GroundOverlayOptions.
package com.google.android.gms.maps.model;

/**
 * What a ground overlay is made from: an image laid at a position with a width and height in
 * metres. Defaults as in the SDK (visible, not clickable).
 */
public final class GroundOverlayOptions {

    BitmapDescriptor image;
    LatLng position;
    float width;
    float height;
    float bearing;
    float zIndex;
    boolean clickable;
    boolean visible = true;

    public GroundOverlayOptions() {
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    /**
     * A null location or negative size is kept here; the SDK throws on either.
     */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        this.position = location;
        this.width = width;
        this.height = height;
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public GroundOverlayOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
