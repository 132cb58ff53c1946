/*
 * Builds a Google Directions web request from two points and an MPDirectionsConfig, runs it on a
 * background thread and turns the JSON reply into a route or an MIError for the listener. query
 * first stores the config as settings in the companion field sQuerySettings, which all instances
 * share, then reads them back, fills the URL template and appends the time and option parameters.
 * enqueueRequest adds package and signing-certificate headers and starts a thread that runs
 * executeRequest. The reply then goes to handleResponse, so the listener is called on that worker
 * thread.
 */
package com.quadarix.googlemaps.services.directions

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDirectionsConfig
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPRouteResult
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnRouteResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.googlemaps.services.HttpClient
import com.quadarix.googlemaps.services.HttpResultListener
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Locale

/**
 * Google Maps based implementation of [MPDirectionsServiceExternalInterface]
 *
 *
 *
 * Default TravelMode is Walking
 */
class DirectionsService (val key: String?, private val mContext: Context) : MPDirectionsServiceExternalInterface {

    private val logTag = DirectionsService::class.java.simpleName

    /**
     * The base URL can be replaced through the system property; the braced placeholders are filled
     * by MPUriTemplate in query.
     */
    private val urlTemplate = System.getProperty("quadarix.googleApiURL", "https://maps.googleapis.com") + "/maps/api/directions/json?origin={fromLat},{fromLng}&destination={toLat},{toLng}&mode={mode}&language={language}"
    /**
     * Set in enqueueRequest before each call and read back in executeRequest through the service
     * argument.
     */
    private var httpClient: OkHttpClient? = null

    /**
     * returns the current query settings, set from [MPDirectionsConfig]
     *
     * @return
     */
    val querySettings: DirectionsQuerySettings
        get() = sQuerySettings

    /*
     * Function to read a http result and call onRouteResult with either the route or an error depending on the result content
     *
     * @param result responseStatus
     */
    internal fun handleResponse(result: String?, responseStatus: Int, onRouteResultListener: OnRouteResultListener) {
        // A non-200 status or an empty or null body goes to the last branch with error 3001; a
        // failed call that reports status 0 lands there too.
        if (responseStatus == 200 && result != null && result.isNotEmpty()) {
            val mpRouteResult: MPRouteResult? = try {
                MPJsonParser.parse(result, MPRouteResult::class.java)
            } catch (e: JsonSyntaxException) {
                // If the exception has no message, the listener receives null for both arguments.
                onRouteResultListener.onRouteResult(null, e.message?.let { MIError(3009, it) })
                return
            }

            val mStatus = mpRouteResult?.status

            // The status is compared ignoring case, and a null status falls to the else branch.
            if ("OK".equals(mStatus, true)) {
                val routes = mpRouteResult?.routes
                if (routes != null && routes.isNotEmpty()) {
                    // Only the first route is delivered; any other routes are ignored.
                    val mRoute = routes[0]
                    //Pre parsing polylinepoints
                    val legs = mRoute.legs
                    // Each step of every leg goes through replaceGeometryWithPolyline before the
                    // route is handed on.
                    for (leg in legs) {
                        val steps = leg.steps
                        for (step in steps) {
                            step.replaceGeometryWithPolyline()
                        }
                    }
                    onRouteResultListener.onRouteResult(mRoute, null)
                } else {
                    // An OK status with a null or empty route list is reported as error 3006.
                    onRouteResultListener.onRouteResult(null, MIError(3006))
                }
            } else {
                // A status of "REQUEST_DENIED" with no error message gives the text
                // "REQUEST_DENIED : null".
                val errorMessage = "$mStatus : ${mpRouteResult?.errorMessage}"
                onRouteResultListener.onRouteResult(null, MIError(3001, errorMessage))
            }
        } else {
            onRouteResultListener.onRouteResult(null, MIError(3001, responseStatus))
        }
    }

    /**
     * Method used internally for querying routes between two points
     *
     * The query of routes is always done from start to end.
     *
     */
    override fun query(
        origin: MPPoint,
        destination: MPPoint,
        mpDirectionsConfig: MPDirectionsConfig,
        onRouteResultListener: OnRouteResultListener
    ) {
        //Set the settings from the input config and save it in sQuerySettings
        setQuerySettings(mpDirectionsConfig)
        //Setup parameters and options for route query
        val querySettings = querySettings
        // These keys match the placeholders in urlTemplate.
        val params = HashMap<String, String>(10)
        params["fromLat"] = origin.lat.formatCoordinate()
        params["fromLng"] = origin.lng.formatCoordinate()
        params["toLat"] = destination.lat.formatCoordinate()
        params["toLng"] = destination.lng.formatCoordinate()
        // TravelMode.TRANSIT becomes "transit".
        params["mode"] = querySettings.travelMode.name.lowercase()
        params["language"] = querySettings.language
        //Generate url path
        val path = StringBuilder(MPUriTemplate(urlTemplate).generate(params))

        // A departure in the past becomes "now"; later ones are sent in epoch seconds, so 90,500
        // ms gives "90". An unset time turns into the text "null" through toString, and the checks
        // below test for that text.
        val departureDateString = querySettings.departure?.let {
            //If departure date is before the current time, set departure to "now"
            if (it.before(Date())) {
                "now"
            } else {
                (it.time / 1000).toString()
            }
        }.toString()

        val arrivalDateString =
            querySettings.arrival?.let { (it.time / 1000).toString() }.toString()

        // On the query path this does not trigger, because Builder(mpDirectionsConfig) sets only
        // one of departure or arrival.
        if (departureDateString != "null" && arrivalDateString != "null") {
            error("Both departure and arrival times were set on route query!")
        }
        if (departureDateString != "null") {
            path.append("&departure_time=").append(departureDateString)
        }
        if (arrivalDateString != "null") {
            path.append("&arrival_time=").append(arrivalDateString)
        }


        // This is reached when the config time was null, so the request defaults to leaving now.
        if (arrivalDateString == "null" && departureDateString == "null") {
            path.append("&departure_time=").append("now")
        }

        //Add options from current settings to the query
        querySettings.trafficModel?.let {
            // Builder(mpDirectionsConfig) keeps the BEST_GUESS default, so the config path always
            // sends traffic_model=best_guess.
            path.append("&traffic_model=").append(it.name.lowercase())
        }
        querySettings.transitRoutingPreference?.let {
            path.append("&transit_routing_preference=").append(it.name.lowercase())
        }
        // The config path leaves transitModes and avoid empty, so these two blocks only add
        // parameters for settings built by hand; [BUS, RAIL] gives "bus|rail".
        if (querySettings.transitModes.isNotEmpty()) {
            val strings = querySettings.transitModes.map { it.name.lowercase() }
            path.append("&transit_mode=").append(strings.join("|"))
        }
        if (querySettings.avoid.isNotEmpty()) {
            val avoidStrings = querySettings.avoid.map { it.name.lowercase() }
            path.append("&avoid=").append(avoidStrings.join("|"))
        }
        path.append("&units=").append(querySettings.unit.name.lowercase())
        path.append("&key=").append(key)

        val urlPath = path.toString()
        //Execute query and return result
        enqueueRequest(urlPath, object : HttpResultListener {
            override fun onResult(result: String?, responseStatus: Int) {
                // This runs on the worker thread started in enqueueRequest.
                handleResponse(result, responseStatus, onRouteResultListener)
            }
        })
    }

    /**
     * This replaces settings shared by all DirectionsService instances; query reads them back
     * right after this call.
     */
    fun setQuerySettings(mpDirectionsConfig: MPDirectionsConfig) {
        sQuerySettings = DirectionsQuerySettings.Builder(mpDirectionsConfig).build()
    }

    companion object {
        /**
         * Builder defaults: walking, language "en", metric units, BEST_GUESS traffic model, no
         * times.
         */
        var sQuerySettings: DirectionsQuerySettings = DirectionsQuerySettings.Builder().build()
    }

    /**
     * Each element is prefixed with the separator and the leading character is then dropped, so
     * ["bus","rail"] gives "|bus|rail" and then "bus|rail". This relies on a one-character
     * separator; an empty list gives "".
     */
    private fun List<String>.join(separator: String): String{
        var prefixOutput = ""
        forEach { element ->
            prefixOutput += "$separator$element"
        }
        return prefixOutput.drop(1)
    }

    /**
     * Uses eight decimals with Locale.ROOT, so the separator is always a dot: 55.6761 gives
     * "55.67610000".
     */
    private fun Double.formatCoordinate() = "%.8f".format(Locale.ROOT, this)

    private fun enqueueRequest(url: String, listener: HttpResultListener) {
        httpClient = HttpClient.client
        val requestBuilder = Request.Builder().url(url)

        //Create http request, add override of headers
            requestBuilder.header(
                "X-Android-Package",
                mContext.packageName
            )
            val cert: String?
            val pm: PackageManager = mContext.packageManager
            val packageName: String? = mContext.packageName
            // The certificate header is added only when a signing hash could be computed.
            val signature = getSignatureHash(pm, packageName)
            if(signature != null) {
                cert = signature
                requestBuilder.header(
                    "X-Android-Cert",
                    cert
                )
            }

        val request = requestBuilder.build()

        // A new thread is started for each request.
        val thread = Thread {
            executeRequest(this, request, listener)
        }

        thread.start()
    }

    private fun executeRequest(
        service: DirectionsService,
        request: Request,
        listener: HttpResultListener
    ) {
        // If the call throws an IOException, the listener is called with no body and status 0.
        try {
            // use closes the response after the body is read. If httpClient is null, the chain
            // yields null and the listener is not called.
            service.httpClient?.newCall(request)?.execute().use { response ->
                if (response != null) {
                    MPDebugLog.LogI(
                        logTag, "Response from: " + response.request.url +
                                " ResponseCode : " + response.code
                    )
                    // The body is read once as a string before the response is closed.
                    listener.onResult(response.body?.string(), response.code)
                }
            }
        } catch (e: IOException) {
            MPDebugLog.LogI(logTag, "Request failed: " + e.message)
            // Status 0 makes handleResponse report error 3001.
            listener.onResult(null, 0)
        }
    }

    /**
     * Returns the SHA-1 digest of the certificate bytes as hex, or null if the algorithm is
     * unavailable.
     */
    private fun hashSignature(signature: Signature): String? {
         val signatureBytes = signature.toByteArray()

        return try {
            val md = MessageDigest.getInstance("SHA1")
            val messageDigest = md.digest(signatureBytes)

            // A signum of 1 keeps the digest positive, and %040x pads to 40 lowercase hex digits,
            // so leading zero bytes are kept.
            val number = BigInteger(1, messageDigest)
            "%040x".format(number)
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }
    private fun getSignatureHash(pm: PackageManager, packageName: String?): String? {
        return try {
            // From API 28 the first entry of signingInfo.apkContentsSigners is used; older
            // versions use the first entry of signatures.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo: PackageInfo? = pm.getPackageInfo(
                    packageName!!,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )

                if (packageInfo?.signingInfo != null) {
                    if (packageInfo.signingInfo!!.apkContentsSigners[0] != null) {
                        val signature = packageInfo.signingInfo!!.apkContentsSigners[0]
                        return hashSignature(signature)
                    }
                }
            } else {
                val packageInfo: PackageInfo? = pm.getPackageInfo(
                    packageName!!,
                    PackageManager.GET_SIGNATURES
                )
                if (packageInfo?.signatures != null && packageInfo.signatures!!.isNotEmpty()) {
                    if (packageInfo.signatures!![0] != null) {
                        //Below SDK 28 (P) use signatures
                        val signature = packageInfo.signatures!![0]
                        return hashSignature(signature)
                    }
                }
            }
            // Reached when no signer entry is found, so no certificate header is sent.
            null
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Public pass-through that lets tests drive handleResponse with a given body and status.
     */
    fun testHandleResponse(content: String?, status: Int, listener: OnRouteResultListener) {
        handleResponse(content, status, listener)
    }
}
