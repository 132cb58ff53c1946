/*
 * Lets a type expose its position with floor as an IALatLngFloor.
 */
package com.alrirex.android.sdk.resources;

public interface IALatLngFloorCompatible {

    IALatLngFloor getLatLngFloor();
}
