/*
 * Axis-aligned coordinate box from two corners. Callers can pass the corners in directly or let
 * the Builder grow a box over a set of points, and build checks that at least one point was given.
 */
package com.quadarix.core.models;

/**
 * Box given by its southwest and northeast corners.
 */
public class MPLatLngBounds {

    private final MPLatLng southWest;
    private final MPLatLng northEast;

    public MPLatLngBounds(MPLatLng southWest, MPLatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public MPLatLng getSouthWest() {
        return southWest;
    }

    public MPLatLng getNorthEast() {
        return northEast;
    }

    /**
     * Plain average of the corners, for example southwest (0, 10) and northeast (2, 14) give (1,
     * 12).
     */
    public MPLatLng getCenter() {
        return new MPLatLng((southWest.getLat() + northEast.getLat()) / 2.0,
                (southWest.getLng() + northEast.getLng()) / 2.0);
    }

    /**
     * Grows a box over the included points: the smallest and largest latitude and longitude seen.
     */
    public static class Builder {
        /**
         * Infinite starting values make the first included point set all four sides.
         */
        private double south = Double.POSITIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        /**
         * Example: including (55.6, 12.5) and then (55.7, 12.4) gives south 55.6, north 55.7, west
         * 12.4 and east 12.5.
         */
        public Builder include(MPLatLng point) {
            south = Math.min(south, point.getLat());
            north = Math.max(north, point.getLat());
            west = Math.min(west, point.getLng());
            east = Math.max(east, point.getLng());
            return this;
        }

        /**
         * @throws IllegalStateException when no point was included
         */
        public MPLatLngBounds build() {
            // South can exceed north only while both are still infinite, because any included
            // point makes south no greater than north.
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new MPLatLngBounds(new MPLatLng(south, west), new MPLatLng(north, east));
        }
    }
}
