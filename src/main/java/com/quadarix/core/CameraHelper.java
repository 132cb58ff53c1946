/*
 * Static helpers that move the map camera through the provider's camera operator, either centring
 * on a point or fitting a bounding box, animated or instantly. Each does nothing when a required
 * argument is null, so no error is raised and the point variant calls no listener.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLngBounds;

final class CameraHelper {

    @SuppressWarnings("SameParameterValue")
    static void moveCameraToPoint(MPIMapProvider mpMapProvider, MPCameraPosition currentMPCameraPosition, MPPoint destination, boolean animate, float zoom, int duration, MPCameraEventListener listener) {
        if (mpMapProvider != null && currentMPCameraPosition != null && destination != null) {
            // Only the target and possibly the zoom change, while tilt and bearing come from the
            // current position. A zoom of 0 or below keeps the current zoom, e.g. zoom 0 at a
            // current zoom of 17 yields 17.
            MPCameraPosition newPosition = new MPCameraPosition.Builder()
                    .setTarget(destination.getLatLng())
                    .setZoom((zoom > 0) ? zoom : currentMPCameraPosition.getZoom())
                    .setTilt(currentMPCameraPosition.getTilt())
                    .setBearing(currentMPCameraPosition.getBearing())
                    .build();

            if (animate) {
                // A duration of 0 picks the operator overload that takes no duration, leaving the
                // animation length to it.
                if (duration == 0) {
                    mpMapProvider.getCameraOperator().animateCamera(newPosition, listener);
                } else {
                    mpMapProvider.getCameraOperator().animateCamera(newPosition, duration, listener);
                }
            } else {
                mpMapProvider.getCameraOperator().moveCamera(newPosition);

                // An instant move has no animation callback, so the listener is told FINISHED
                // right after moveCamera returns.
                if (listener != null) {
                    listener.onCameraEvent(MPCameraEvent.FINISHED);
                }
            }
        }
    }

    static void moveCameraToBounds(MPIMapProvider mpMapProvider, MPLatLngBounds bounds, boolean animate, int padding) {

        if (mpMapProvider != null && bounds != null) {
            if (animate) {
                mpMapProvider.getCameraOperator().animateCamera(bounds, padding);
            } else {
                mpMapProvider.getCameraOperator().moveCamera(bounds, padding);
            }
        }
    }
}
