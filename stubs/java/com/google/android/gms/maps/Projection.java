// Stand-in for the Google Maps SDK class com.google.android.gms.maps.Projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen/map conversion for the camera the map had when this was made (a snapshot, as in the SDK):
 * Web Mercator with 256 px tiles at the camera's zoom, the camera target at the centre of the map
 * view less its padding, and the map turned by the camera's bearing. Tilt is not applied.
 */
public final class Projection {

    static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double centerX;
    private final double centerY;
    private final double cos;
    private final double sin;
    private final int width;
    private final int height;

    Projection(com.google.android.gms.maps.model.CameraPosition camera, int width, int height, int[] padding) {
        this.worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);
        this.targetX = mercatorX(camera.target.longitude);
        this.targetY = mercatorY(camera.target.latitude);
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        this.cos = Math.cos(bearing);
        this.sin = Math.sin(bearing);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - targetX;
        // The nearest copy of the world, as the map repeats sideways.
        dx -= Math.floor(dx + 0.5);
        dx *= worldSize;
        double dy = (mercatorY(location.latitude) - targetY) * worldSize;
        double x = centerX + dx * cos + dy * sin;
        double y = centerY - dx * sin + dy * cos;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - centerX;
        double sy = point.y - centerY;
        double x = targetX + (sx * cos - sy * sin) / worldSize;
        double y = targetY + (sx * sin + sy * cos) / worldSize;
        return new LatLng(latitudeOf(Math.max(0.0, Math.min(1.0, y))), longitudeOf(x));
    }

    public VisibleRegion getVisibleRegion() {
        Point[] corners = {new Point(0, height), new Point(width, height), new Point(0, 0), new Point(width, 0)};
        LatLng[] latLngs = new LatLng[4];
        double south = 90.0;
        double north = -90.0;
        double west = Double.POSITIVE_INFINITY;
        double east = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            latLngs[i] = fromScreenLocation(corners[i]);
            south = Math.min(south, latLngs[i].latitude);
            north = Math.max(north, latLngs[i].latitude);
            // Measured in world widths from the target before wrapping, so a view across the
            // 180th meridian keeps its west edge west of its east edge.
            double sx = corners[i].x - centerX;
            double sy = corners[i].y - centerY;
            double offset = (sx * cos - sy * sin) / worldSize;
            west = Math.min(west, offset);
            east = Math.max(east, offset);
        }
        LatLngBounds bounds;
        if (east - west >= 1.0) {
            bounds = new LatLngBounds(new LatLng(south, -180.0), new LatLng(north, 179.99999999));
        } else {
            bounds = new LatLngBounds(new LatLng(south, longitudeOf(targetX + west)), new LatLng(north, longitudeOf(targetX + east)));
        }
        return new VisibleRegion(latLngs[0], latLngs[1], latLngs[2], latLngs[3], bounds);
    }

    /** 0 at 180 degrees west, 1 at 180 degrees east. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 at the top of the Web Mercator world (85.05 degrees north), 1 at the bottom. */
    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - y) * 2.0 * Math.PI)) - Math.PI / 2.0);
    }

    static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }
}
