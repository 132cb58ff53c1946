/*
 * Declares what the managers need from the map's owner. That covers reporting solution loading,
 * reading locations, the camera and the view, refreshing, and deciding on state changes. It also
 * covers supplying marker click listeners per location id and forwarding camera events.
 */
package com.quadarix.core;

import android.view.View;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.util.ArrayList;

/**
 * Callbacks from the managers into the MapControl's map state: solution loading, camera and
 * rendering.
 */
interface CameraTargetListenerHost {
    void onSolutionLoaded(MIError err);

    ArrayList<MPLocation> getLocationsList();

    MPCameraPosition getCameraPosition();

    View getMapView();

    boolean handleStateChange();

    void showCurrentLocationInfo();

    void refresh(boolean afterDataLoaded);

    MPOnMarkerClickListener getMarkerClickListener(String locationId);

    void onCameraEvent(MPCameraEvent event);

    boolean isRenderable();

    /**
     * The venue is handed to the listener rather than returned.
     */
    void findVenueAtCameraTarget(OnVenueFoundAtCameraTargetListener onVenueFoundListener);
}
