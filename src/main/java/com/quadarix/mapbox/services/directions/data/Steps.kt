package com.quadarix.mapbox.services.directions.data

import com.google.gson.annotations.SerializedName

/**
 * One step of a leg; lists start empty and scalars null when the key is absent.
 */
data class Steps(
    @field:SerializedName("intersections")
	var intersections: ArrayList<Intersections> = ArrayList(),

    @field:SerializedName("maneuver")
	var maneuver: Maneuver? = null,

    @field:SerializedName("name")
	var name: String? = null,

    @field:SerializedName("duration")
	var duration: Double? = null,

    @field:SerializedName("distance")
	var distance: Double? = null,

    @field:SerializedName("driving_side")
	var drivingSide: String? = null,

    @field:SerializedName("weight")
	var weight: Double? = null,

    @field:SerializedName("mode")
	var mode: String? = null,

    @field:SerializedName("geometry")
	var geometry: Geometry? = null
)
