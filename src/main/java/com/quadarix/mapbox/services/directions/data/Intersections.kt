/*
 * Carries one intersection's values read from JSON by Gson, with each key bound to its field
 * through a field-targeted SerializedName annotation.
 */
package com.quadarix.mapbox.services.directions.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor, and keys missing from
 * the JSON leave lists empty and scalars null.
 */
data class Intersections(
    @field:SerializedName("entry")
	var entry: ArrayList<Boolean> = ArrayList(),

    @field:SerializedName("bearings")
	var bearings: ArrayList<Int> = ArrayList(),

    @field:SerializedName("duration")
	var duration: Double? = null,

    @field:SerializedName("is_urban")
	var isUrban: Boolean? = null,

    @field:SerializedName("admin_index")
	var adminIndex: Int? = null,

    @field:SerializedName("out")
	var out: Int? = null,

    @field:SerializedName("weight")
	var weight: Double? = null,

    @field:SerializedName("geometry_index")
	var geometryIndex: Int? = null,

    @field:SerializedName("location")
	var location: ArrayList<Double> = ArrayList()
)
