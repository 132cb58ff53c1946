package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.LatLng
import com.quadarix.core.models.MPLatLng

/**
 * Point and list conversions; the list versions accept null and then return an empty list instead
 * of throwing.
 */
object LatLngConverter {
    /**
     * Converts a list of MPLatLng to a list of Google Maps lat/lng points
     *
     * @param mpLatLngs A list of MPLatLngs, may be null
     * @return Google Maps lat/lng points list
     */
    @JvmStatic
    fun convertListToGM(mpLatLngs: List<MPLatLng>?): List<LatLng> {
        // Always a new list, so the caller may modify the result without touching the input.
        val latLngs = ArrayList<LatLng>()
        // Null input gives an empty list, e.g. null -> [], and never null.
        if (mpLatLngs != null) {
            for (mpLatLng in mpLatLngs) {
                latLngs.add(mpLatLng.toLatLng())
            }
        }
        return latLngs
    }

    /**
     * Converts a list of Google Maps lat/lng points to a list of MPLatLngs
     *
     * @param latLngs A list of Google Maps lat/lng points
     * @return The MPLatLngs list
     */
    @JvmStatic
    fun convertListToMP(latLngs: List<LatLng>?): List<MPLatLng> {
        val mpLatLngs = ArrayList<MPLatLng>()
        // Same null rule as convertListToGM: null in, empty list out.
        if (latLngs != null) {
            for (latLng in latLngs) {
                mpLatLngs.add(latLng.toMPLatLng())
            }
        }
        return mpLatLngs
    }

    /**
     * Converts a MPLatLng to a Google Maps lat/lng point
     *
     * @param latLng MPLatLng object
     * @return Google Maps point object
     */
    @JvmStatic
    fun toLatLng(latLng: MPLatLng): LatLng {
        // Latitude first, then longitude; e.g. MPLatLng(55.0, 12.0) becomes LatLng(55.0, 12.0).
        return LatLng(latLng.lat, latLng.lng)
    }

    /**
     * Converts a Google Maps lat/lng point to a MPLatLng
     *
     * @param latLng Google Maps point
     * @return MPLatLng object
     */
    @JvmStatic
    fun toMPLatLng(latLng: LatLng): MPLatLng {
        return MPLatLng(latLng.latitude, latLng.longitude)
    }
}
