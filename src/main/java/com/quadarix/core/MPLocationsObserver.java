/*
 * Callback through which a location source reports updated or deleted locations and status
 * changes; each call also carries the MPLocationSource involved.
 */
package com.quadarix.core;

import java.util.List;

public interface MPLocationsObserver {
    void onLocationsUpdated(List<MPLocation> locations, MPLocationSource source);
    void onLocationsDeleted(List<MPLocation> locations, MPLocationSource source);
    void onStatusChanged(MPLocationSourceStatus status, MPLocationSource source);
}
