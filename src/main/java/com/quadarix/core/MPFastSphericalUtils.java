package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

/**
 * Fast distances, bearings and areas on an equirectangular projection around a reference
 * latitude: longitudes are scaled by the cosine of that latitude. Close to the reference latitude
 * and over building-sized distances the error is small; distances are in metres.
 */
public class MPFastSphericalUtils {

    /** Mean earth radius in metres. */
    static final double EARTH_RADIUS = 6371009.0;
    /** Metres per degree along a meridian. */
    private static final double METERS_PER_DEGREE = EARTH_RADIUS * Math.PI / 180.0;

    /**
     * Metres per degree of longitude at the reference latitude. Near the poles it tends to zero,
     * so east-west offsets barely count.
     */
    private double lngScale;

    public MPFastSphericalUtils(double referenceLatitude) {
        updateReferenceLatitude(referenceLatitude);
    }

    public MPFastSphericalUtils updateReferenceLatitude(double referenceLatitude) {
        // At latitude 60 the cosine is 0.5, so one degree of longitude is about 55,598 m, against
        // about 111,195 m along a meridian.
        lngScale = METERS_PER_DEGREE * Math.cos(Math.toRadians(referenceLatitude));
        return this;
    }

    /**
     * Squared distance in square metres.
     */
    public double sqrDistance(double lat1, double lng1, double lat2, double lng2) {
        final double dy = (lat2 - lat1) * METERS_PER_DEGREE;
        final double dx = (lng2 - lng1) * lngScale;
        // The square root is skipped, so callers can compare distances without it.
        return dx * dx + dy * dy;
    }

    public double distance(MPLatLng from, MPLatLng to) {
        return Math.sqrt(sqrDistance(from.getLat(), from.getLng(), to.getLat(), to.getLng()));
    }

    /**
     * Degrees clockwise from north, in (-180, 180].
     */
    public double bearing(MPLatLng from, MPLatLng to) {
        final double dy = (to.getLat() - from.getLat()) * METERS_PER_DEGREE;
        final double dx = (to.getLng() - from.getLng()) * lngScale;
        // Arguments are (east, north), so due north gives 0 and due east gives 90.
        return Math.toDegrees(Math.atan2(dx, dy));
    }

    /**
     * Area in square metres of the box between the two corners.
     */
    public double area(MPLatLng southWest, MPLatLng northEast) {
        // Negative if the corners are swapped. Boxes crossing the 180th meridian are not handled.
        return (northEast.getLat() - southWest.getLat()) * METERS_PER_DEGREE
                * (northEast.getLng() - southWest.getLng()) * lngScale;
    }

    /**
     * Signed area in square metres of GeoJSON polygon rings ([lng, lat] points), summed over all
     * rings: counter-clockwise rings count positive, clockwise rings (holes) negative.
     */
    public double area(double[][][] rings) {
        double sum = 0.0;
        for (double[][] ring : rings) {
            final int n = ring.length;
            // Fewer than three points enclose no area.
            if (n < 3) {
                continue;
            }
            // Relative to the first point, so large coordinates do not cost precision.
            final double lng0 = ring[0][0];
            final double lat0 = ring[0][1];
            double ringSum = 0.0;
            for (int i = 0; i < n; i++) {
                final double[] a = ring[i];
                // Wraps back to the first point, so rings may be open or closed. A closing point
                // equal to the first adds zero.
                final double[] b = ring[(i + 1) % n];
                final double ax = (a[0] - lng0) * lngScale;
                final double ay = (a[1] - lat0) * METERS_PER_DEGREE;
                final double bx = (b[0] - lng0) * lngScale;
                final double by = (b[1] - lat0) * METERS_PER_DEGREE;
                // Shoelace term. For the square (0,0), (1,0), (1,1), (0,1) the terms sum to 2,
                // giving an area of 1.
                ringSum += ax * by - bx * ay;
            }
            sum += 0.5 * ringSum;
        }
        return sum;
    }

    /**
     * Squared distance, in the units of the arguments, from point (px, py) to the segment from
     * (vx, vy) to (wx, wy).
     */
    public static double getSquaredDistanceToLine(double px, double py, double vx, double vy, double wx, double wy) {
        final double dx = wx - vx;
        final double dy = wy - vy;
        final double lengthSquared = dx * dx + dy * dy;
        double t = 0.0;
        // A zero-length segment leaves t at 0, so the result is the squared distance to v.
        if (lengthSquared > 0.0) {
            t = ((px - vx) * dx + (py - vy) * dy) / lengthSquared;
            // Clamped to the segment's ends. Without the clamp this would measure to the infinite
            // line.
            t = Math.max(0.0, Math.min(1.0, t));
        }
        final double cx = vx + t * dx - px;
        final double cy = vy + t * dy - py;
        return cx * cx + cy * cy;
    }

    /**
     * The point at the given fraction of the way from one point to another (0 gives from, 1 gives
     * to).
     */
    public static MPLatLng interpolate(MPLatLng from, MPLatLng to, double fraction) {
        // Linear in degrees. Fractions outside 0 to 1 extrapolate past the end points.
        return new MPLatLng(from.getLat() + (to.getLat() - from.getLat()) * fraction,
                from.getLng() + (to.getLng() - from.getLng()) * fraction);
    }
}
