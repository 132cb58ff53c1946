/*
 * Holds one parsed destination entry, its name, location list and distance, defaulting to empty or
 * zero.
 */
package com.quadarix.mapbox.services.distancematrix

import com.google.gson.annotations.SerializedName

internal data class Destinations(
        @SerializedName("distance") var distance: Double = 0.0,
        @SerializedName("name") var name: String = "",
        @SerializedName("location")  var location: ArrayList<Double> = arrayListOf()
)
