/*
 * Immutable value: both fields are set once by the constructor and read through getLat and getLng,
 * with no range checks on the degrees.
 */
package com.mapspeople.micommon;

/**
 * A geographic coordinate in degrees, latitude first.
 */
public final class MICoordinate {

    private final double lat;
    private final double lng;

    public MICoordinate(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
