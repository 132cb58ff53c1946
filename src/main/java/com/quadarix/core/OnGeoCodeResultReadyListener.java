package com.quadarix.core;

import com.quadarix.core.models.MPGeoCodeResult;

/**
 * Listener for receiving callback when a geocode result is ready.
 *
 */
public interface OnGeoCodeResultReadyListener {
    /**
     * Receive a GeoCodeResultReady callback with the resulting GeoCodeResult
     *
     * @param result the resulting GeoCodeResult
     */
    void onGeoCodeResultReady(final MPGeoCodeResult result);
}
