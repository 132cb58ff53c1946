// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A polyline on the stand-in map. It keeps what its options give it and draws nothing; remove()
 * takes it off the map's list of polylines.
 */
public final class Polyline {

    private final Collection<Polyline> map;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;
    private Object tag;

    /**
     * Made by the stand-in GoogleMap.addPolyline, which passes the list the polyline is kept in.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
