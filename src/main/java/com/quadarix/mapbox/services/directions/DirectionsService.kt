/*
 * Builds a Mapbox Directions request URL for an origin and a destination, fetches it on a new
 * background thread, and reports the parsed route or an error to an OnRouteResultListener. query
 * picks a profile from the travel mode, formats the coordinates, sets an arrival or departure
 * time, and appends fixed parameters and the access token. It then hands the URL to fetchAsync,
 * whose callback runs handleResponse on that background thread. The time strings and profile are
 * instance state that each query rewrites, and all instances share one date formatter through the
 * companion object.
 */
package com.quadarix.mapbox.services.directions

import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDirectionsConfig
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPTravelMode
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnRouteResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.mapbox.services.HttpClient
import com.quadarix.mapbox.services.HttpResultListener
import com.quadarix.mapbox.services.directions.data.RouteResponse
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DirectionsService(private val mApiKey: String) : MPDirectionsServiceExternalInterface {
    private val tag = "DirectionsService"
    private var client: OkHttpClient? = null
    /**
     * The system property "quadarix.mapboxApiURL" can override the host; MPUriTemplate fills
     * {profile} and {coordinates} in query, and the &-prefixed parameters follow the trailing "?".
     */
    private val baseUrl = System.getProperty("quadarix.mapboxApiURL", "https://api.mapbox.com") + "/directions/v5/{profile}/{coordinates}?"
    /**
     * An empty string means no time is set, so no arrive_by or depart_at parameter is appended.
     */
    private var arrivalTime: String = ""
    private var departureTime: String = ""
    private var profile: String = "mapbox/driving"

    init {
        // Each construction sets UTC on the shared companion formatter, so formatted times are in
        // UTC once any instance exists.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    private fun fetchAsync(url: String, listener: HttpResultListener) {
        client = HttpClient.client
        val request = Request.Builder().url(url).build()

        // Each request gets its own thread, and the listener is called on that thread rather than
        // on the caller's.
        val t: Thread = Thread {
            // this request needs to be run on a background thread
            val response: Response? = try {
                // execute blocks until the response arrives, which is why this runs inside the
                // thread.
                client?.newCall(request)?.execute()
            } catch (e: IOException) {
                MPDebugLog.LogI(tag, "Request failed: " + e.message)
                // A network failure is reported as a null body with status 0, and the thread
                // returns before reaching the use block.
                listener.onResult(null, 0)
                return@Thread
            }

            // use closes the response even if the listener throws.
            response.use { // will close this after this block
                if (response != null) {
                    // The access_token parameter is stripped from the logged URL so the API key
                    // does not appear in the log.
                    MPDebugLog.LogI(tag, "Response from: " + response.request.url.newBuilder().removeAllQueryParameters("access_token").build() + " ResponseCode : " + response.code)

                    // pass back the results on this background thread
                    listener.onResult(response.body?.string(), response.code)
                }
            }
        }
        t.start()
    }

    /**
     * Only a status of 200 with a non-empty body is parsed; any other status gives a null route
     * with a null error.
     */
    internal fun handleResponse(content: String?, status: Int, listener: OnRouteResultListener) {
        val result =
            if (status == 200 && !content.isNullOrEmpty())
                try { MPJsonParser.parse(content, RouteResponse::class.java) }
                catch (e: JsonSyntaxException) {
                    // If the exception has no message, the error passed is null, so the listener
                    // gets null for both route and error.
                    listener.onRouteResult(null, e.message?.let { MIError(3009, it) })
                    return
                }
            else null

        listener.onRouteResult(result?.toMPRoute(), null)
    }

    override fun query(origin: MPPoint, destination: MPPoint, mpDirectionsConfig: MPDirectionsConfig, listener: OnRouteResultListener) {
        // Transit mode is not supported
        if (MPTravelMode.toVehicle(mpDirectionsConfig.travelMode) == 3) {
            // This returns synchronously on the caller's thread, before any URL or thread is
            // built.
            listener.onRouteResult(null, MIError(3012))
            return
        }

        val baseRequest = MPUriTemplate(baseUrl)
        val parameters: MutableMap<String, String> = HashMap()

        // Formulate coordinate string
        val points: MutableList<MPPoint> = ArrayList()

        // Origin goes first and destination second, matching the order of the coordinates
        // parameter.
        points.addAll(Collections.singletonList(origin))
        points.addAll(Collections.singletonList(destination))

        // Each point is written as lng,lat with eight decimals, and Locale.ROOT keeps the dot
        // separator; for example, lng 12.25 and lat 55.5 become "12.25000000,55.50000000", and the
        // two points are joined by ";".
        parameters["coordinates"] = points.joinToString (";") { point ->
            "%.8f,%.8f".format(Locale.ROOT, point.lng, point.lat)
        }

        // Set arrival or departure time depending on isDeparture flag
        arrivalTime = ""
        // Clearing both times stops a time from an earlier query from leaking into this one.
        departureTime = ""
        mpDirectionsConfig.time?.let { time ->
            if (mpDirectionsConfig.isDeparture) setDepartureTime(time) else setArrivalTime(time)
        }

        // Any vehicle code other than 2 or 1 falls back to walking.
        profile =
            when (MPTravelMode.toVehicle(mpDirectionsConfig.travelMode)) {
                2 -> { "mapbox/driving" }
                1 -> { "mapbox/cycling" }
                else -> { "mapbox/walking" }
            }

        parameters["profile"] = profile

        // Build final url
        val url =
            buildString {
                append(baseRequest.generate(parameters))
                append("&language="); append(mpDirectionsConfig.language)
                append("&geometries="); append("geojson")
                append("&overview="); append("simplified")
                append("&steps="); append("true")
                append("&access_token="); append(mApiKey)

                // Walking and cycling requests carry no time, and because query sets only one of
                // the two times, a driving request gets at most one of arrive_by or depart_at.
                when (profile) {
                    "mapbox/driving" -> {
                        if (!(arrivalTime.isNullOrEmpty())) {
                            append("&arrive_by="); append(arrivalTime)
                        }

                        if (!(departureTime.isNullOrEmpty())) {
                            append("&depart_at="); append(departureTime)
                        }
                    }
                    "mapbox/driving-traffic" -> {
                        if (!(departureTime.isNullOrEmpty())) {
                            append("&depart_at="); append(departureTime)
                        }
                    }
                }
            }

        // Get a result
        fetchAsync(url, object : HttpResultListener {
            override fun onResult(result: String?, responseStatus: Int) {
                // This runs on the fetch thread, so the route listener is also called there.
                handleResponse(result, responseStatus, listener)
            }
        })
    }

    fun setArrivalTime(arrival: Date) {
        // The yyyy-MM-dd'T'HH:mm pattern drops seconds and milliseconds, so 14:05:59 UTC becomes
        // "T14:05".
        arrivalTime = dateFormat.format(arrival)
    }

    fun setDepartureTime(arrival: Date) {
        // query clears both times at its start, so a value set by calling this before query is
        // discarded.
        departureTime = dateFormat.format(arrival)
    }

    /**
     * Public wrapper that exposes the internal handleResponse without building a request.
     */
    fun testHandleResponse(content: String?, status: Int, listener: OnRouteResultListener) =
        handleResponse(content, status, listener)

    companion object {
        // A single formatter instance is shared by every DirectionsService and by every fetch.
        private val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
    }
}
