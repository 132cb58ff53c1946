// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on the stand-in map. It keeps what its options and setters give it and draws nothing;
 * remove() takes it off the map's list of markers.
 */
public final class Marker {

    private final Collection<Marker> map;
    private LatLng position;
    /**
     * Set once from the options, because this stub has no setTitle, which the SDK's Marker offers.
     */
    private final String title;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;
    private float zIndex;
    private float alpha;
    /**
     * Starts at 0 on every marker, since these options carry no rotation; the SDK's
     * MarkerOptions.rotation can set it.
     */
    private float rotation;
    private boolean visible;
    private final boolean flat;
    private boolean infoWindowShown;
    private Object tag;

    /**
     * Made by the stand-in GoogleMap.addMarker, which passes the list the marker is kept in.
     */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.infoWindowAnchorU = options.infoWindowAnchorU;
        this.infoWindowAnchorV = options.infoWindowAnchorV;
        this.zIndex = options.zIndex;
        this.alpha = options.alpha;
        this.visible = options.visible;
        this.flat = options.flat;
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        this.position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public void setInfoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public void showInfoWindow() {
        if (visible) {
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
