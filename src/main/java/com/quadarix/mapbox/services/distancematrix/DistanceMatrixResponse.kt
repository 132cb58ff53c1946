/*
 * Holds the parsed Mapbox matrix JSON and converts it to the core MPDistanceMatrixResponse. Source
 * and destination names become the origin and destination name lists. Each source index picks a
 * row of the distances and durations arrays, and each destination index picks a column. Every kept
 * pair becomes an element holding formatted and raw text for both values.
 */
package com.quadarix.mapbox.services.distancematrix

import com.google.gson.annotations.SerializedName
import com.quadarix.core.MPDistanceMatrixElementStatus
import com.quadarix.core.MPDistanceMatrixResponse
import com.quadarix.mapbox.services.Utils

internal class DistanceMatrixResponse(
        @SerializedName("code") var code: String = "",
        @SerializedName("durations") var durations: ArrayList<ArrayList<Double>> = arrayListOf(),
        @SerializedName("distances") var distances: ArrayList<ArrayList<Double>> = arrayListOf(),
        @SerializedName("destinations") var destinations: ArrayList<Destinations> = arrayListOf(),
        @SerializedName("sources") var sources: ArrayList<Sources> = arrayListOf()
) {
    /**
     * Builds one element row per source, one element per destination.
     */
    fun toMPDistanceMatrixResponse(): MPDistanceMatrixResponse {
        val origins = arrayListOf<String>().apply {
            sources.forEach { source -> source?.let { add(it.name) } }
        }
        val destinationNames = arrayListOf<String>().apply {
            destinations.forEach { destination -> destination?.let { add(it.name) } }
        }

        val mpResponse = MPDistanceMatrixResponse(destinationNames, origins, code, null)

        val rows = distances.size
        val cols = durations.size

        for (originIdx in sources.indices) {
            val element = arrayListOf<MPDistanceMatrixResponse.DistanceMatrixElement>()
            for (destIdx in destinations.indices) {
                // Pairs with a null source or destination entry are skipped, so such a row holds
                // fewer elements than there are destinations.
                if (sources[originIdx] != null && destinations[destIdx] != null) {
                    // With 2 sources and 3 destinations this reads distances[0][0] to
                    // distances[1][2], giving 2 rows of 3 elements.
                    val distance = distances[originIdx][destIdx]
                    val duration = durations[originIdx][destIdx]
                    element.add(
                            mpResponse.createElement(
                                    MPDistanceMatrixResponse.TextPair(
                                            Utils.distanceToString(distance),
                                            distance.toString()
                                    ),
                                    MPDistanceMatrixResponse.TextPair(
                                            Utils.timeToString(duration),
                                            duration.toString()
                                    ),
                                    // Mapbox writes "Ok" where the core reads "OK"
                                    if (code == "Ok") MPDistanceMatrixElementStatus.OK else code,
                                    null
                            )
                    )

                }
            }
            // One row is added per source, even when every pair in it was skipped.
            mpResponse.addElementRow(element)
        }

        return mpResponse
    }
}
