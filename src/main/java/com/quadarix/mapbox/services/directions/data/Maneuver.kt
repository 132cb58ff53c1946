/*
 * Holds one maneuver read by Gson: its type, instruction text, bearings before and after, and a
 * location list of numbers.
 */
package com.quadarix.mapbox.services.directions.data

import com.google.gson.annotations.SerializedName

data class Maneuver(
    @field:SerializedName("type")
	var type: String? = null,

    @field:SerializedName("instruction")
	var instruction: String? = null,

    @field:SerializedName("bearing_after")
	var bearingAfter: Int? = null,

    @field:SerializedName("bearing_before")
	var bearingBefore: Int? = null,

    @field:SerializedName("location")
	var location: ArrayList<Double> = ArrayList()
)
