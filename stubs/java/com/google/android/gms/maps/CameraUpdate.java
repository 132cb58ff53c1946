// Stand-in for the Google Maps SDK class com.google.android.gms.maps.CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera change made by CameraUpdateFactory; the stand-in GoogleMap applies it at once.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int boundsWidth;
    private final int boundsHeight;
    private final int boundsPadding;
    private final CameraPosition position;

    private CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int boundsWidth, int boundsHeight, int boundsPadding, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.boundsWidth = boundsWidth;
        this.boundsHeight = boundsHeight;
        this.boundsPadding = boundsPadding;
        this.position = position;
    }

    static CameraUpdate toTarget(LatLng target, Float zoom) {
        return new CameraUpdate(target, zoom, null, 0, 0, 0, null);
    }

    /** width and height 0 mean the map view's size less the map's padding. */
    static CameraUpdate toBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, null, bounds, width, height, padding, null);
    }

    static CameraUpdate toPosition(CameraPosition position) {
        return new CameraUpdate(null, null, null, 0, 0, 0, position);
    }

    /**
     * The camera after this update, from the current one and the map view's size and padding
     * (left, top, right, bottom). Fitting bounds turns the camera north-up and flat, as in the SDK.
     */
    CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, int[] mapPadding) {
        if (position != null) {
            return position;
        }
        if (bounds == null) {
            return new CameraPosition(target, zoom != null ? zoom : current.zoom, current.tilt, current.bearing);
        }
        // Before layout the map view counts as 1080 x 1920 px here, while the SDK throws
        // IllegalStateException for this update then.
        int width = boundsWidth > 0 ? boundsWidth : mapWidth - mapPadding[0] - mapPadding[2];
        int height = boundsHeight > 0 ? boundsHeight : mapHeight - mapPadding[1] - mapPadding[3];
        double availableWidth = Math.max(1, width - 2 * boundsPadding);
        double availableHeight = Math.max(1, height - 2 * boundsPadding);
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double top = Projection.mercatorY(bounds.northeast.latitude);
        double bottom = Projection.mercatorY(bounds.southwest.latitude);
        double zoomX = log2(availableWidth / (Projection.TILE_SIZE * (east - west)));
        double zoomY = log2(availableHeight / (Projection.TILE_SIZE * (bottom - top)));
        LatLng center = new LatLng(Projection.latitudeOf((top + bottom) / 2.0), Projection.longitudeOf((west + east) / 2.0));
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
