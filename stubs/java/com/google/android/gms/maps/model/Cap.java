// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Cap.
package com.google.android.gms.maps.model;

/**
 * The shape drawn at the start or end of a polyline.
 */
public class Cap {

    protected Cap() {
    }
}
