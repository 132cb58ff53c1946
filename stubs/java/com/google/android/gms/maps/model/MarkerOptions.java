// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * What a marker is made from; defaults as in the SDK (anchor at the bottom centre, info window
 * anchor at the top centre, opaque, visible).
 */
public final class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    float infoWindowAnchorU = 0.5f;
    float infoWindowAnchorV = 0.0f;
    float zIndex;
    float alpha = 1.0f;
    boolean visible = true;
    boolean flat;

    public MarkerOptions() {
    }

    /**
     * Null is kept here, unlike the SDK, which throws because a marker needs a position.
     */
    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
