/*
 * Caches the camera position and projection read from the attached map provider's camera operator,
 * plus a LatLng set separately. The cached values are snapshots that change only through
 * attachMapProvider, updateCameraPosition and updateProjection, so they stay stale after the
 * camera moves until one of these runs.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

class CameraState {

    private MPCameraPosition cameraPosition;
    private MPIProjection projection;
    private MPLatLng latLng;
    private MPIMapProvider mapProvider;

    CameraState(MapControl mapControl) {
    }

    void attachMapProvider(MPIMapProvider mapProvider) {
        this.mapProvider = mapProvider;

        if (mapProvider != null) {
            cameraPosition = this.mapProvider.getCameraOperator().getCameraPosition();
            projection = this.mapProvider.getCameraOperator().getProjection();
        }
    }

    void setLatLng(MPLatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * Reads through mapProvider, so a non-null provider must have been attached first;
     * updateProjection has the same precondition.
     */
    void updateCameraPosition() {
        cameraPosition = mapProvider.getCameraOperator().getCameraPosition();
    }

    void updateProjection() {
        projection = mapProvider.getCameraOperator().getProjection();
    }

    MPIProjection getProjection() {
        return projection;
    }

    float getZoom() {
        // Until a camera position has been read, zoom falls back to 15.
        return (cameraPosition != null) ? cameraPosition.getZoom() : 15.0f;
    }

    MPLatLng getLatLng() {
        return latLng;
    }

    MPIMapProvider getMapProvider() {
        return mapProvider;
    }

    MPCameraPosition getCameraPosition() {
        return cameraPosition;
    }

    MPLatLngBounds getVisibleBounds() {
        MPLatLngBounds bounds = null;
        // Returns null when the projection throws IllegalStateException; the error is logged, not
        // rethrown.
        try {
            bounds = projection.getVisibleRegion().latLngBounds;
        } catch (IllegalStateException ex) {
            MPDebugLog.LogE("f3", Strings.newStringBuilder("IllegalStateException caught: ").append(ex.getMessage()).toString());
        }
        return bounds;
    }
}
