/*
 * Gson maps the two ISO 3166-1 country code keys onto these nullable fields.
 */
package com.quadarix.mapbox.services.directions.data

import com.google.gson.annotations.SerializedName

data class Admins(

    @field:SerializedName("iso_3166_1_alpha3")
	var iso31661Alpha3: String? = null,

    @field:SerializedName("iso_3166_1")
	var iso31661: String? = null
)
