/*
 * Immutable coordinate with value equality and a hash code that agrees with it.
 */
package com.quadarix.core.models;

/**
 * Immutable coordinate in degrees, latitude first.
 */
public class MPLatLng {

    private final double lat;
    private final double lng;

    public MPLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public MPLatLng(MPLatLng other) {
        this(other.lat, other.lng);
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MPLatLng)) {
            return false;
        }
        MPLatLng other = (MPLatLng) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so equals
        // keeps the rules that hashCode needs.
        return Double.compare(lat, other.lat) == 0 && Double.compare(lng, other.lng) == 0;
    }

    @Override
    public int hashCode() {
        // It uses the same bit-based Double hashes as the comparison above, so equal coordinates
        // always hash alike.
        return 31 * Double.hashCode(lat) + Double.hashCode(lng);
    }

    @Override
    public String toString() {
        return "MPLatLng{lat=" + lat + ", lng=" + lng + '}';
    }
}
