/*
 * Gson fills this geometry from JSON: a type string and coordinates held as nested lists of
 * numbers.
 */
package com.quadarix.mapbox.services.directions.data

import com.google.gson.annotations.SerializedName

data class Geometry(
    @field:SerializedName("coordinates")
	var coordinates: ArrayList<ArrayList<Double>> = ArrayList(),

    @field:SerializedName("type")
	var type: String? = null
)
