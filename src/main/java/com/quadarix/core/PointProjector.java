/*
 * Finds the point on a segment nearest to a given point. The work is done in Mercator pixel
 * coordinates and the result is converted back to latitude and longitude.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

class PointProjector {


    static MPLatLng projectOntoSegment(final MPLatLng point, final MPLatLng start, final MPLatLng end) {
        Point2 pixelPoint, pixelStart, pixelEnd;
        final MercatorProjection projection = new MercatorProjection(1d);

        pixelPoint = projection.project(point);
        pixelStart = projection.project(start);
        pixelEnd = projection.project(end);

        final double dx = pixelEnd.x - pixelStart.x;
        final double dy = pixelEnd.y - pixelStart.y;

        if (dx == 0d && dy == 0){ // Handle degenerate case
            return start;
        }

        // t is the position of the perpendicular foot along the segment. For start (0,0), end
        // (10,0) and point (4,3) in pixels, t = 40/100 = 0.4.
        final double t = ((pixelPoint.x * dx - pixelStart.x * dx) + (pixelPoint.y * dy - pixelStart.y * dy)) / (dy * dy + dx * dx);

        final double projX;
        final double projY;

        // Clamping t to 0..1 keeps the result on the segment, so t = 1.5 returns the end.
        if (t < 0d){
            projX = pixelStart.x;
            projY = pixelStart.y;
        } else if (t > 1d){
            projX = pixelEnd.x;
            projY = pixelEnd.y;
        } else {
            projX = pixelStart.x + t * dx;
            projY = pixelStart.y + t * dy;
        }

        // Unproject value
        final double lat = 90d - 2d * Math.toDegrees(Math.atan(Math.exp(-(0.5 - (projY * projection.inverseScale)) * (2d * Math.PI))));
        final double lng = ((projX * projection.inverseScale - 0.5) * 360d);

        return new MPLatLng(lat, lng);
    }
}
