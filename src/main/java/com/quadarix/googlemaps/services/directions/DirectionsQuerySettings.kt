package com.quadarix.googlemaps.services.directions

import com.quadarix.core.MPDirectionsConfig
import com.quadarix.googlemaps.services.directions.enums.Avoid
import com.quadarix.googlemaps.services.directions.enums.TrafficModel
import com.quadarix.googlemaps.services.directions.enums.TransitMode
import com.quadarix.googlemaps.services.directions.enums.TransitRoutingPreference
import com.quadarix.googlemaps.services.directions.enums.TravelMode
import com.quadarix.googlemaps.services.directions.enums.Units
import java.util.Date

/**
 * Wrapper Class for Directions Parameters:
 * If departure and arrival time is null, the latter will be left blank and departure set to "now" as default.
 *
 * The query may have departure OR arrival times set, but not both.
 * Default values provided in comments below is what we set as default, if the setting has one that differs from the Google default.
 * examples of values are provided for each field.
 */
class DirectionsQuerySettings(
        /**
         * Value for specifying travel mode.
         * Possible values include:
         * - WALKING
         * - DRIVING
         * - BICYCLING
         * - TRANSIT
         */
         val travelMode: TravelMode,

        /**
         * Provide a desired time of departure. Accepts a [Date]
         */
        val departure: Date?,

        /**
         * Provide a desired time of arrival. Accepts a [Date]
         */
        val arrival: Date?,

        /**
         * Language for this query.
         */
         val language: String,

        /**
         * A [List] of [Avoid]s
         *
         * @return may be an empty collection
         */
         val avoid: List<Avoid>,

        /**
         * Used with traffic_model.
         * Default: [TrafficModel.BEST_GUESS]
         */
         val trafficModel: TrafficModel?,

        /**
         * The [Units] used for the query. Default: [Units.METRIC]
         */
         val unit: Units,

        /**
         * A [List] of [TransitMode]s
         *
         * @return may be an empty collection
         */
         val transitModes: List<TransitMode>,

        /**
         * specifies preferences for transit routes.
         */
         val transitRoutingPreference: TransitRoutingPreference?
) {

    /**
     * Defaults are walking, English, metric units and the best-guess traffic model, with no times,
     * avoids, transit modes or routing preference.
     */
    class Builder() {
        private var travelMode: TravelMode = TravelMode.WALKING
        private var departure: Date? = null
        private var arrival: Date? = null
        private var language: String = "en"
        private val avoids: MutableList<Avoid> = mutableListOf()
        private var trafficModel: TrafficModel? = TrafficModel.BEST_GUESS
        private var unit: Units = Units.METRIC
        private val transitModes: MutableList<TransitMode> = mutableListOf()
        private var transitRoutingPreference: TransitRoutingPreference? = null

        /**
         * Creates [DirectionsQuerySettings.Builder] from MPDirectionsConfig
         *
         * @param mpDirectionsConfig
         */
        constructor(mpDirectionsConfig: MPDirectionsConfig) : this() {
            // Travel mode
            travelMode = when (mpDirectionsConfig.travelMode) {
                "DRIVING" -> TravelMode.DRIVING
                "TRANSIT" -> TravelMode.TRANSIT
                "BICYCLING" -> TravelMode.BICYCLING
                else -> TravelMode.WALKING
            }

            // Set time
            if (mpDirectionsConfig.isDeparture) {
                // Only one of departure or arrival is ever set from a config. The time goes to
                // departure when isDeparture is true, and to arrival otherwise.
                departure = mpDirectionsConfig.time
            } else {
                arrival = mpDirectionsConfig.time
            }

            // Set language
            language = mpDirectionsConfig.language
        }

        /**
         * When both times are set, a departure later than the arrival throws an
         * IllegalStateException. Equal times pass.
         */
        fun build(): DirectionsQuerySettings {
            val departureLocal = departure
            val arrivalLocal = arrival
            if (departureLocal != null && arrivalLocal != null) {
                if (departureLocal.time > arrivalLocal.time) {
                    error( "Directions query arrival time is before departure time!")
                }
            }
            // The avoid and transit mode lists are passed as the builder's own mutable lists.
            // Calling a setter after build still changes lists that built settings hold.
            return DirectionsQuerySettings(
                    travelMode = travelMode,
                    departure = departure,
                    arrival = arrival,
                    language = language,
                    avoid = avoids,
                    trafficModel = trafficModel,
                    unit = unit,
                    transitModes = transitModes,
                    transitRoutingPreference = transitRoutingPreference
            )
        }

        /**
         * Sets a desired time of arrival.
         *
         * @param arrival
         * @return
         */
        fun setArrival(arrival: Date): Builder {
            // Setting arrival does not clear an earlier departure. If both are set, the query
            // throws later, even if build accepts them.
            this.arrival = arrival
            return this
        }

        /**
         * Sets a [List] of [Avoid]s
         *
         * @param avoid
         * @return
         */
        fun setAvoids(vararg avoid: Avoid): Builder {
            // Appends to any avoids added before rather than replacing them. Repeat values are
            // kept.
            avoids.addAll(avoid)
            return this
        }

        /**
         * Sets a desired time of departure.
         *
         * @param departure
         * @return
         */
        fun setDeparture(departure: Date): Builder {
            // Setting departure does not clear an earlier arrival.
            this.departure = departure
            return this
        }

        /**
         * Sets the language for the query.
         *
         * @param language
         * @return
         */
        fun setLanguage(language: String): Builder {
            this.language = language
            return this
        }

        /**
         * Used with traffic_model.
         *
         * Default: [TrafficModel.BEST_GUESS]
         *
         * @param model
         * @return
         */
        fun setTrafficModel(model: TrafficModel): Builder {
            trafficModel = model
            return this
        }

        /**
         * Sets the [List] of [TransitMode]s
         *
         * @param modes
         * @return
         */
        fun setTransitModes(vararg modes: TransitMode): Builder {
            // Appends to any modes added before rather than replacing them. Repeat values are
            // kept.
            transitModes.addAll(modes)
            return this
        }

        /**
         * specifies preferences for transit routes.
         */
        fun setTransitModesPreference(preference: TransitRoutingPreference): Builder {
            transitRoutingPreference = preference
            return this
        }

        /**
         * Sets the desired [TravelMode].
         *
         * Default: [TravelMode.WALKING]
         *
         * @param mode
         * @return
         */
        fun setTravelMode(mode: TravelMode): Builder {
            travelMode = mode
            return this
        }

        /**
         * Sets the [Units] format for the query. Default: [Units.METRIC]
         *
         * @param unit
         * @return
         */
        fun setUnit(unit: Units): Builder {
            this.unit = unit
            return this
        }
    }
}
