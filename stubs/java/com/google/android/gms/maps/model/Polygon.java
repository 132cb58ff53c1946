// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A polygon on the stand-in map. It keeps what its options and setters give it and draws nothing;
 * remove() takes it off the map's list of polygons.
 */
public final class Polygon {

    private final Collection<Polygon> map;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private final float zIndex;
    private boolean visible;
    private final boolean clickable;

    /**
     * Made by the stand-in GoogleMap.addPolygon, which passes the list the polygon is kept in.
     */
    public Polygon(PolygonOptions options, Collection<Polygon> map) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
        this.holes = new ArrayList<>(options.holes);
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
        this.clickable = options.clickable;
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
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
