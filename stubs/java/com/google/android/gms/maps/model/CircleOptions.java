// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.CircleOptions.
package com.google.android.gms.maps.model;

/**
 * What a circle is made from; radius in metres. Defaults as in the SDK (black 10 px outline,
 * transparent fill, visible).
 */
public final class CircleOptions {

    LatLng center;
    double radius;
    float strokeWidth = 10f;
    int strokeColor = 0xff000000;
    int fillColor = 0x00000000;
    float zIndex;
    boolean visible = true;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
