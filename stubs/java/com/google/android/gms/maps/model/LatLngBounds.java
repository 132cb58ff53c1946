// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.LatLngBounds.
package com.google.android.gms.maps.model;

/**
 * A rectangle in degrees; the longitude span runs east from the southwest corner, so it may cross
 * the 180th meridian.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check here; the SDK throws when northeast lies south of southwest.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west > east) {
            east += 360.0;
        }
        return new LatLng(lat, (west + east) / 2.0);
    }
}
