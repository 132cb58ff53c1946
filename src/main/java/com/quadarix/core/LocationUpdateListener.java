/*
 * Callback contract for a location source's status with its error code, and for locations added or
 * removed on a floor.
 */
package com.quadarix.core;

import java.util.List;

interface LocationUpdateListener {

    void onStatusChanged(MPLocationSourceStatus status, int errorCode);
    void onLocationsAdded(List<MPLocation> locations, int floor);
    void onLocationsRemoved(List<MPLocation> locations, int floor);

}
