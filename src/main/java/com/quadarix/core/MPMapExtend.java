/*
 * Holds a latitude/longitude rectangle as four edge values plus derived corner points and a lazily
 * computed area. Both constructors and both update methods write the edges and then call reset(),
 * which rebuilds the corners and clears the area cache. Assigning the public edge fields directly
 * does not call reset(), so the corners and area keep their old values until the next update.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;

import java.util.Locale;

public class MPMapExtend {

    public double north, east, south, west;
    private MPLatLng southWest;
    private MPLatLng northEast;
    private double cachedArea;

    public MPMapExtend(MPLatLngBounds bounds) {
        north = bounds.getNorthEast().getLat();
        east = bounds.getNorthEast().getLng();
        south = bounds.getSouthWest().getLat();
        west = bounds.getSouthWest().getLng();
        reset();
    }

    public MPMapExtend(MPLatLng sw, MPLatLng ne) {
        north = ne.getLat();
        east = ne.getLng();
        south = sw.getLat();
        west = sw.getLng();
        reset();
    }

    private void reset() {
        southWest = new MPLatLng(south, west);
        northEast = new MPLatLng(north, east);
        // -1 marks the area as not yet computed; area() treats any negative value as unset.
        cachedArea = -1.0;
    }

    MICoordinateBounds toCoordinateBounds() {

        MICoordinate ne = new MICoordinate(north, east);
        MICoordinate sw = new MICoordinate(south, west);
        // The argument order here is north-east first, then south-west.
        return new MICoordinateBounds(ne, sw);

    }

    public double area() {
        // Computed once and cached; a zero or negative result is replaced by a small positive
        // value, so the cache never stays negative and later calls return without recomputing.
        if (cachedArea < 0) {
            MPFastSphericalUtils s = new MPFastSphericalUtils(south);
            final double area = s.area(southWest, northEast);
            cachedArea = area <= 0 ? 0.001f : area;
        }
        return cachedArea;
    }

    public boolean isInside(MPPoint point) {
        final double lat = point.getLat();
        final double lon = point.getLng();
        // Inclusive on every edge, so a point lying exactly on the north or west line counts as
        // inside.
        boolean result = (lat <= this.north && lat >= this.south && lon <= this.east && lon >= this.west);
        return result;
    }
    public boolean isInside(MPLatLng point) {
        final double lat = point.getLat();
        final double lon = point.getLng();
        boolean result = (lat <= this.north && lat >= this.south && lon <= this.east && lon >= this.west);
        return result;
    }
    public boolean isInside(MPLocation point) {
        // Tests the location's point with the same inclusive bounds check.
        final MPPoint p = point.getPoint();
        final double lat = p.getLat();
        final double lon = p.getLng();
        boolean result = (lat <= this.north && lat >= this.south && lon <= this.east && lon >= this.west);
        return result;
    }

    public MPLatLngBounds toLatLngBounds() {
        if(southWest == null || northEast == null) {
            reset();
        }
        return new MPLatLngBounds(southWest, northEast);
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the default locale, so commas only
     * separate the four values; a south of 1.5 prints as 1.5000000000.
     */
    public String toUrlValue() {
        // sw lat, sw lon, ne lat, ne lon
        return String.format(Locale.ROOT,"%.10f,%.10f,%.10f,%.10f", south, west, north, east);
    }

        public void update(MPLatLng sw, MPLatLng ne) {
            north = ne.getLat();
            east = ne.getLng();
            south = sw.getLat();
            west = sw.getLng();
            reset();
        }

    public void update(MPLatLngBounds bounds) {
        north = bounds.getNorthEast().getLat();
        east = bounds.getNorthEast().getLng();
        south = bounds.getSouthWest().getLat();
        west = bounds.getSouthWest().getLng();
        reset();
    }
}
