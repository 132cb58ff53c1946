package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEventListener;

/**
 * Callbacks from the managers into the MapControl's listeners: floor and location selection,
 * errors, readiness and camera events.
 */
interface LocationSelectionCallbacks {
    OnFloorSelectedListener getFloorSelectedListener();

    OnLocationSelectedListener getLocationSelectedListener();

    void notifyListeners();

    void reportError(MIError err);

    void addCameraEventListener(MPCameraEventListener listener);

    void setOnWillUpdateLocationsOnMap(OnWillUpdateLocationsOnMap listener);

    void onControllerCreated();

    void onReady(MIError error);
}
