/*
 * Holds one leg of a directions result read by Gson, nesting Admins and Steps lists beside numeric
 * weight, duration, distance and a summary string.
 */
package com.quadarix.mapbox.services.directions.data

import com.google.gson.annotations.SerializedName

/**
 * Gson parses the nested arrays element by element into Admins and Steps objects.
 */
data class Legs(
    @field:SerializedName("via_waypoints")
	var viaWaypoints: ArrayList<String> = ArrayList(),

    @field:SerializedName("admins")
	var admins: ArrayList<Admins> = ArrayList(),

    @field:SerializedName("weight")
	var weight: Double? = null,

    @field:SerializedName("duration")
	var duration: Double? = null,

    @field:SerializedName("steps")
	var steps: ArrayList<Steps> = ArrayList(),

    @field:SerializedName("distance")
	var distance: Double? = null,

    @field:SerializedName("summary")
	var summary: String? = null
)
