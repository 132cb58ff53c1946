// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.PolygonOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a polygon is made from; defaults as in the SDK (black 10 px outline, transparent fill,
 * visible, not clickable).
 */
public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();
    final List<List<LatLng>> holes = new ArrayList<>();
    int fillColor = 0x00000000;
    int strokeColor = 0xff000000;
    float strokeWidth = 10f;
    float zIndex;
    boolean visible = true;
    boolean clickable;

    public PolygonOptions() {
    }

    /**
     * Appends the points in order; this stub has no add(LatLng) or geodesic(boolean), both of
     * which the SDK's PolygonOptions has.
     */
    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng point : points) {
            hole.add(point);
        }
        holes.add(hole);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
