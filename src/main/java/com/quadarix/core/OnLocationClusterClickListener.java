/*
 * Callback given a clicked cluster's coordinate and its locations, returning a boolean result.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.List;

public interface OnLocationClusterClickListener {
    boolean onLocationClusterClick(MPLatLng latLng, List<MPLocation> clusterLocations);
}
