package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

class MercatorProjection {
    final double scale, inverseScale;

    /**
     * Projection into a rectangle.
     *
     * @param scale
     *            the horizontal size of the rectangle.
     * @throws IllegalArgumentException if the scale is zero and developer mode is ON.
     */
    MercatorProjection(double scale) throws IllegalArgumentException {
        // A zero scale only throws in developer mode; otherwise inverseScale becomes infinite.
        if (scale == 0 && MPDebugLog.isDeveloperMode()) {
            throw new IllegalArgumentException("Error: parameter can't be zero");
        }

        this.scale = scale;
        this.inverseScale = 1.0 / scale;
    }

    Point2 project(MPLatLng latlon) {
        // Maps longitude -180..180 to 0..1, e.g. 90 gives 0.75.
        double x = latlon.getLng() * (1.0 / 360) + 0.5;

        double sinLatitude = Math.sin(Math.toRadians(latlon.getLat()));
        // Latitude maps to 0..1 with north at smaller y; the equator gives 0.5, and the poles
        // divide by zero.
        double y = 0.5 * Math.log((1 + sinLatitude) / (1 - sinLatitude)) * -(1.0 / (2 * Math.PI)) + 0.5;
        return new Point2(x * this.scale, y * this.scale);
    }
}
