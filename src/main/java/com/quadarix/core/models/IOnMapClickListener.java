/*
 * Callback for a click on the map, given the clicked coordinate.
 */
package com.quadarix.core.models;

public interface IOnMapClickListener {
    void onMapClick(MPLatLng latLng);
}
