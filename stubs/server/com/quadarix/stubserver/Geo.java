// Part of the stand-in server: distance, bearing and text helpers shared by the indoor routing
// and the outdoor directions/distance-matrix stand-ins.
package com.quadarix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

final class Geo {

    private static final double EARTH_RADIUS = 6371008.8;

    private Geo() {
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Initial bearing in degrees 0..360 (0 = north). */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static String distanceText(double metres) {
        return metres >= 1000 ? String.format(java.util.Locale.ROOT, "%.1f km", metres / 1000) : Math.round(metres) + " m";
    }

    static String durationText(double seconds) {
        long minutes = Math.round(seconds / 60);
        return minutes <= 1 ? "1 min" : minutes + " mins";
    }

    static JsonObject valueText(double value, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("value", value);
        o.addProperty("text", text);
        return o;
    }

    static JsonArray strings(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    /** Google encoded polyline (precision 1e5) of {lat, lng} points. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long la = Math.round(p[0] * 1e5);
            long lo = Math.round(p[1] * 1e5);
            encodeValue(la - lastLat, sb);
            encodeValue(lo - lastLng, sb);
            lastLat = la;
            lastLng = lo;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
