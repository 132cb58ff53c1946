package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

class GeoMath {

    /**
     * @param from origin
     * @param distance distance to endpoint in meters
     * @param heading of origin in degrees
     * @return coordinates of target
     */
    public static MPLatLng destinationPoint( final MPLatLng from, final double distance, final double heading ) {
        // Turns meters into an angle using a mean earth radius of 6371009 m, e.g. 6371 m is 0.001
        // radians.
        double angDist  = distance * (1.0 / 6371009d);
        double bearing  = Math.toRadians(heading);
        double fromLat  = Math.toRadians(from.getLat());
        double fromLng  = Math.toRadians(from.getLng());
        double cosFrLat = Math.cos(fromLat);
        double cosAngDist = Math.cos(angDist);
        double sinFrLat = Math.sin(fromLat);
        double sinAngDist = Math.sin(angDist);
        double sinFrLatxcosAngDist = sinFrLat * cosAngDist;
        double cosFrLatxsinAngDist = cosFrLat * sinAngDist;
        double sinToLat = sinFrLatxcosAngDist + cosFrLatxsinAngDist * Math.cos(bearing);
        double toLat = Math.asin(sinToLat);


        double toLng = fromLng + Math.atan2(Math.sin(bearing) * cosFrLatxsinAngDist, cosAngDist - sinFrLat * sinToLat);
        // Wrapping keeps results in [-90, 90) and [-180, 180), so a longitude of 190 becomes -170.
        double latitude = wrapValue(Math.toDegrees(toLat), -90d, 90d);
        double wrapped = wrapValue(Math.toDegrees(toLng), -180d, 180d);

        return new MPLatLng(latitude, wrapped);
    }

    /**
     * Calculates the distance in meters between two points given their latitude/longitude.
     * Using the Haversine formula.<p>
     * This algorithm is sufficiently precise at short distances, but may lose some
     * precision at distances close to half the circumference of the earth.<br>
     * For higher precision, consider
     * <a href="https://en.wikipedia.org/wiki/Vincenty%27s_formulae">Vincenty's formulae</a>.
     * @param latLng1 start point.
     * @param latLng2 end point.
     * @return the approximate distance in meters.
     */
    public static double haversineDistance(MPLatLng latLng1, MPLatLng latLng2) {
        double lat1 = latLng1.getLat();
        double lng1 = latLng1.getLng();
        double lat2 = latLng2.getLat();
        double lng2 = latLng2.getLng();

        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1))
                * sindLng * sindLng + sindLat * sindLat;
        // atan2 of sqrt(a) and sqrt(1-a) is used for the central angle instead of asin.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = 6371009 * c;   // Distance in meters
        return d;
    }

    /**
     * Same haversine result as haversineDistance, with the central angle from asin; arguments
     * above 1 from rounding make asin return NaN.
     */
    public static double sphericalLawDistance(MPLatLng latLng1, MPLatLng latLng2) {

        double lat1 = Math.toRadians(latLng1.getLat());
        double lng1 = Math.toRadians(latLng1.getLng());
        double lat2 = Math.toRadians(latLng2.getLat());
        double lng2 = Math.toRadians(latLng2.getLng());

        double dLng = lng1 - lng2;
        double sindLat = Math.sin((lat1 - lat2) / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = sindLat * sindLat
                + sindLng * sindLng * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double dist = 6371009 * c;   // Distance in meters
        return dist;
    }

    /**
     * Values already in [min, max) are returned as they are; others are folded by the range width,
     * e.g. 190 in [-180, 180) gives -170, and adding the width first keeps negatives from staying
     * below min.
     */
    static double wrapValue(double val, double min, double max) {
        if (!(val >= min && val < max)) {
            val = ((val - min) % (max - min) + (max - min)) % (max - min) + min;
        }
        return val;
    }
}
