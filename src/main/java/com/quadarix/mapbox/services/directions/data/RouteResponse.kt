package com.quadarix.mapbox.services.directions.data

import com.google.gson.annotations.SerializedName
import com.quadarix.core.MPPoint
import com.quadarix.core.MPRoute
import com.quadarix.core.MPRouteCoordinate
import com.quadarix.core.MPRouteLeg
import com.quadarix.core.MPRouteProperty
import com.quadarix.core.MPRouteStep
import com.quadarix.mapbox.services.Utils

/**
 * Gson model of a Mapbox directions reply; the first route is the one handed on.
 */
data class RouteResponse(
    @field:SerializedName("routes")
	var routes: ArrayList<Routes> = ArrayList(),

    @field:SerializedName("code")
	var code: String? = null,

    @field:SerializedName("uuid")
	var uuid: String? = null
) {
    /**
     * Converts the first route: one MPRouteLeg per leg, one MPRouteStep per step. Coordinates
     * come as [lng, lat] pairs. Null when the reply holds no route.
     */
    fun toMPRoute(): MPRoute? {
        // Routes after the first are ignored. An empty routes list gives null.
        val route = routes.firstOrNull() ?: return null
        // A leg with no steps gets null start and end points. A missing leg distance or duration
        // becomes 0.
        val legs = route.legs.map { leg ->
            val steps = leg.steps.map { it.toMPRouteStep() }
            MPRouteLeg(
                (leg.distance ?: 0.0).toFloat(),
                (leg.duration ?: 0.0).toFloat(),
                steps.firstOrNull()?.startPoint,
                steps.lastOrNull()?.endPoint,
                steps
            )
        }
        return MPRoute(legs)
    }
}

/**
 * One route of the reply; the geometry is the whole route's line.
 */
data class Routes(
    @field:SerializedName("weight_name")
	var weightName: String? = null,

    @field:SerializedName("weight")
	var weight: Double? = null,

    @field:SerializedName("duration")
	var duration: Double? = null,

    @field:SerializedName("distance")
	var distance: Double? = null,

    @field:SerializedName("legs")
	var legs: ArrayList<Legs> = ArrayList(),

    @field:SerializedName("geometry")
	var geometry: Geometry? = null
)

/**
 * The step's line becomes its geometry; its ends are the step's start and end.
 */
private fun Steps.toMPRouteStep(): MPRouteStep {
    val step = MPRouteStep()
    /**
     * Entries with fewer than two numbers are dropped, not failed. [lng, lat] is swapped so index
     * 1 goes first.
     */
    val coordinates = (geometry?.coordinates ?: ArrayList()).filter { it.size >= 2 }.map {
        MPRouteCoordinate(MPPoint(it[1], it[0]))
    }
    val metres = distance ?: 0.0
    val seconds = duration ?: 0.0
    /**
     * Mapbox reports metres and seconds. The number is kept as a Float and is also formatted by
     * Utils for display.
     */
    step.setDistanceProperty(MPRouteProperty(metres.toFloat(), Utils.distanceToString(metres), null))
    step.setDurationProperty(MPRouteProperty(seconds.toFloat(), Utils.timeToString(seconds), null))
    step.setGeometry(coordinates)
    /**
     * Start and end stay unset when no coordinate survives the filter.
     */
    coordinates.firstOrNull()?.let { step.setStartLocation(it) }
    coordinates.lastOrNull()?.let { step.setEndLocation(it) }
    /**
     * With no maneuver, both the type and the instruction are null. The instruction text is passed
     * on unchanged.
     */
    step.setManeuver(maneuver?.type)
    step.setHtmlInstructions(maneuver?.instruction)
    return step
}
