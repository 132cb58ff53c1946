/*
 * Camera control that each map provider implements. Callers can read the camera position and
 * projection, or change the camera by coordinate, coordinate and zoom, bounds with padding, or a
 * full camera position. Each move has an animated variant, and some animated variants take a
 * duration and a listener for camera events.
 */
package com.quadarix.core.models;

import com.quadarix.core.MPIProjection;

/**
 * Moves the map provider's camera, at once (move) or animated; durations are in milliseconds and
 * padding in pixels.
 */
public interface MPICameraOperator {
    MPCameraPosition getCameraPosition();
    MPIProjection getProjection();

    void moveCamera(MPLatLng latLng);
    void moveCamera(MPLatLng latLng, float zoom);
    /**
     * Fits the bounds in the map view, keeping the given padding from its edges.
     */
    void moveCamera(MPLatLngBounds bounds, int padding);
    /**
     * Fits the bounds in a width by height area instead of the map view's own size.
     */
    void moveCamera(MPLatLngBounds bounds, int width, int height, int padding);
    void moveCamera(MPCameraPosition cameraPosition);

    void animateCamera(MPLatLng latLng);
    void animateCamera(MPLatLng latLng, float zoom);
    void animateCamera(MPLatLng latLng, MPCameraEventListener listener);
    /**
     * The listener receives the camera events of this one animation.
     */
    void animateCamera(MPLatLng latLng, int duration, MPCameraEventListener listener);
    void animateCamera(MPLatLngBounds bounds, int padding);
    void animateCamera(MPLatLngBounds bounds, int padding, MPCameraEventListener listener);
    void animateCamera(MPLatLngBounds bounds, int duration, int padding, MPCameraEventListener listener);
    void animateCamera(MPCameraPosition cameraPosition);
    void animateCamera(MPCameraPosition cameraPosition, MPCameraEventListener listener);
    void animateCamera(MPCameraPosition cameraPosition, int duration, MPCameraEventListener listener);
}
