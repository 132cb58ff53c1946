// Stand-in for the Google Maps SDK class com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike the SDK, this has no zoomIn, zoomOut, zoomBy, zoomTo or scrollBy.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Moves the target, keeping zoom, tilt and bearing. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return CameraUpdate.toTarget(latLng, null);
    }

    /** Moves the target and sets the zoom, keeping tilt and bearing. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdate.toTarget(latLng, zoom);
    }

    /** Fits the bounds into the map view, less its padding, with padding px free on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdate.toBounds(bounds, 0, 0, padding);
    }

    /** Fits the bounds into a width x height px box centred on the map, with padding px free. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return CameraUpdate.toBounds(bounds, width, height, padding);
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return CameraUpdate.toPosition(cameraPosition);
    }
}
