package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.List;

/**
 * Returning true consumes the click.
 */
public interface MPOnMapClickListener {

    /**
     * Called when the user clicks on a map.
     *
     * @param latLng The latitude/longitude coordinates of the position on the map that was
     *               tapped.
     * @param locations List of locations covering the position the user has clicked
     *
     * @return true to consume the click event
     */
    boolean onMapClick(MPLatLng latLng, List<MPLocation> locations);

}
