/*
 * Answers distance matrix queries through the Google Distance Matrix web service. getMatrix checks
 * the inputs and fills a URL template from the points and from the directions service's shared
 * query settings. enqueueRequest adds package and certificate headers and runs the blocking HTTP
 * call on its own thread, and handleResponse turns the status and body into the listener's result
 * or error. The base URL comes from the quadarix.googleApiURL system property when it is set, and
 * the public host otherwise.
 */
package com.quadarix.googlemaps.services.distancematrix

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDistanceMatrixResponse
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnDistanceMatrixResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.googlemaps.services.HttpClient
import com.quadarix.googlemaps.services.HttpResultListener
import com.quadarix.googlemaps.services.directions.DirectionsService
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale

/**
 * Google Maps based implementation of [MPDistanceMatrixServiceInterface].
 *
 * Travel mode, language and units are those of the directions query settings last set.
 */
class DistanceMatrixService(private val mApiKey: String?, private val mContext: Context) : MPDistanceMatrixServiceInterface {

    /**
     * Set to the process-wide shared client on every request; instances do not create their own
     * client.
     */
    private var client: OkHttpClient? = null

    val TAG = "DistanceMatrixService"

    /**
     * The property is read once, when the instance is built, so a later change to it does not
     * affect this instance.
     */
    private val matrixUrlTemplate: String =
            System.getProperty("quadarix.googleApiURL", "https://maps.googleapis.com") +
                    "/maps/api/distancematrix/json?origins={origins}&destinations={destinations}&mode={mode}&language={language}&units={units}"

    override fun getMatrix(origins: List<MPPoint>, destinations: List<MPPoint>, listener: OnDistanceMatrixResultListener, insideOut: Boolean) {
        // If either list is empty, the listener is called at once on the caller's thread with
        // error 3008, and no request is made.
        if (origins.isEmpty() || destinations.isEmpty()) {
            listener.onDistanceMatrixResult(null, MIError(3008, "Origins or destinations lists for distance matrix query was empty!"))
            return
        }
        // The settings are read at call time, so changes made between queries apply to the next
        // one.
        val querySettings = DirectionsService.sQuerySettings
        val parameters: HashMap<String, String> = hashMapOf()
        // One row per origin and one element per destination, in the order given.
        parameters["origins"] = origins.joinToString("|") { formatCoordinate(it.lat, it.lng) }
        parameters["destinations"] = destinations.joinToString("|") { formatCoordinate(it.lat, it.lng) }
        // Enum names are lower-cased, for example TravelMode.WALKING becomes "walking" and
        // Units.METRIC becomes "metric".
        parameters["mode"] = querySettings.travelMode.name.lowercase()
        parameters["language"] = querySettings.language
        parameters["units"] = querySettings.unit.name.lowercase()
        // MPUriTemplate fills the {name} placeholders from the map, and the key is appended after
        // the template, outside it.
        val queryUrl = MPUriTemplate(matrixUrlTemplate).generate(parameters) + "&key=$mApiKey"

        enqueueRequest(queryUrl, object : HttpResultListener {
            override fun onResult(result: String?, responseStatus: Int) {
                handleResponse(result, responseStatus, listener)
            }
        })
    }

    /**
     * Parses only a 200 response with a non-empty body. Any other status, or a null or empty body,
     * reaches the listener as a null response with a null error.
     */
    internal fun handleResponse(content: String?, responseStatus: Int, listener: OnDistanceMatrixResultListener) {
        var parsedContent: MPDistanceMatrixResponse? = null
        if (responseStatus == 200 && content != null && content.isNotEmpty()) {
            try {
                parsedContent = MPJsonParser.parse(content, MPDistanceMatrixResponse::class.java)
            } catch (ex: JsonSyntaxException) {
                // The error carries the parser's message, or is null when the exception has no
                // message, and the listener is called only once.
                listener.onDistanceMatrixResult(null, ex.message?.let { MIError(3010, it) })
                return
            }
        }
        // Both a parsed answer and a non-200 answer reach this call, and the only difference
        // between them is whether the response is null.
        listener.onDistanceMatrixResult(parsedContent, null)
    }

    /** Lat first, with a dot as decimal separator, for example "55.60000000,12.50000000". */
    private fun formatCoordinate(lat: Double, lng: Double): String =
            String.format(Locale.ROOT, "%.8f,%.8f", lat, lng)

    /**
     * The call runs on a new thread, so the listener is invoked off the caller's thread. The app is
     * named in the same headers the directions service sends.
     */
    private fun enqueueRequest(url: String, httpResultListener: HttpResultListener) {
        client = HttpClient.client
        val requestBuilder = Request.Builder().url(url).header("X-Android-Package", mContext.packageName)
        // The certificate header is sent only when a hash could be computed.
        getSignatureHash()?.let { requestBuilder.header("X-Android-Cert", it) }
        val request = requestBuilder.build()
        Thread {
            try {
                // use closes the response after the body has been read in full into a string and
                // the listener has returned.
                client?.newCall(request)?.execute()?.use { response ->
                    MPDebugLog.LogI(TAG, "Response from: " + response.request.url + " ResponseCode : " + response.code)
                    httpResultListener.onResult(response.body?.string(), response.code)
                }
            } catch (e: IOException) {
                // Network failures are reported as status 0, which handleResponse treats like any
                // non-200 status.
                httpResultListener.onResult(null, 0)
            }
        }.start()
    }

    /** SHA-1 of the first signing certificate in hexadecimal, or null when none can be read. */
    private fun getSignatureHash(): String? {
        return try {
            val pm = mContext.packageManager
            // From API 28 the signer is read from signingInfo; older versions use the signatures
            // array. When no signer is found, the function returns null.
            val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(mContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                        ?.signingInfo?.apkContentsSigners?.firstOrNull()
            } else {
                pm.getPackageInfo(mContext.packageName, PackageManager.GET_SIGNATURES)?.signatures?.firstOrNull()
            } ?: return null
            // BigInteger(1, ...) reads the 20-byte digest as a positive number, and %040x pads it
            // to 40 hex digits, so leading zero bytes survive; a digest starting with byte 0x0a
            // gives a string starting "0a".
            String.format(Locale.ROOT, "%040x", BigInteger(1, MessageDigest.getInstance("SHA1").digest(signature.toByteArray())))
        } catch (e: Exception) {
            null
        }
    }
}
