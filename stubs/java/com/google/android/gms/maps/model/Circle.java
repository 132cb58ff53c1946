// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Circle.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A circle on the stand-in map. It keeps what its options and setters give it and draws nothing;
 * remove() takes it off the map's list of circles.
 */
public final class Circle {

    private final Collection<Circle> map;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private final float zIndex;
    private boolean visible;

    /**
     * Made by the stand-in GoogleMap.addCircle, which passes the list the circle is kept in.
     */
    public Circle(CircleOptions options, Collection<Circle> map) {
        this.map = map;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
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
