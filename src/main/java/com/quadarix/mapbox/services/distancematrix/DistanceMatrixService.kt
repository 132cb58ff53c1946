/*
 * Requests the Mapbox driving distance matrix for lists of origins and destinations and reports it
 * to a listener. getMatrix puts every origin and then every destination into one coordinate path.
 * It adds source and destination index lists and the key, and passes the URL to enqueueRequest.
 * That starts a thread where runRequest executes the call synchronously and hands body and status
 * to handleResponse, which parses and converts the JSON, so a response reaches the listener on
 * that thread.
 */
package com.quadarix.mapbox.services.distancematrix

import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnDistanceMatrixResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.mapbox.services.HttpClient
import com.quadarix.mapbox.services.HttpResultListener
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.Locale

class DistanceMatrixService(private val mApiKey: String) : MPDistanceMatrixServiceInterface {

    /**
     * Set from HttpClient.client on each enqueueRequest and read by runRequest on the worker
     * thread.
     */
    private var client: OkHttpClient? = null

    val TAG = "DistanceMatrixService"

    /**
     * If HttpClient.client is null, no thread starts and the listener is never called.
     */
    private fun enqueueRequest(url: String, httpResultListener: HttpResultListener) {
        client = HttpClient.client
        client?.let {
            val request = Request.Builder().url(url).build()
            Thread(Runnable {
                runRequest(this, request, httpResultListener)
            }).start()
        }
    }

    private companion object {
        /**
         * A call failing with IOException reaches the listener as null content and status 0, which
         * handleResponse treats like any non-200 reply; use closes the response after the body is
         * read.
         */
        fun runRequest(service: DistanceMatrixService, request: Request, httpResultListener: HttpResultListener) {
            try {
                service.client?.newCall(request)?.execute()?.use { response ->
                    MPDebugLog.LogI(service.TAG, "Response from: " + response.request.url + " ResponseCode : " + response.code)
                    val responseString = response.body?.string()
                    val status = response.code
                    httpResultListener.onResult(responseString, status)
                }
            } catch (e: IOException) {
                httpResultListener.onResult(null, 0)
            }
        }
    }

    /**
     * Locale.ROOT keeps a decimal point whatever the device locale; longitude comes first, so lng
     * 12.5, lat 55.25 becomes "12.50000000,55.25000000".
     */
    private fun formatCoordinate(lng: Double, lat: Double): String {
        return String.format(
                Locale.ROOT,
                "%.8f,%.8f",
                lng, lat
        )
    }

    /**
     * The host can be replaced through the quadarix.mapboxApiURL system property, read once per
     * service instance.
     */
    private val matrixUrlTemplate: String =
            System.getProperty("quadarix.mapboxApiURL", "https://api.mapbox.com") + "/directions-matrix/v1/mapbox/driving/{coordinates}?annotations=distance,duration"

    override fun getMatrix(origins: List<MPPoint>, destinations: List<MPPoint>, listener: OnDistanceMatrixResultListener, insideOut: Boolean) {
        if (origins.isEmpty() || destinations.isEmpty()) {
            listener.onDistanceMatrixResult(null, MIError(3008, "Origins or destinations lists for distance matrix query was empty!"))
            return
        }

        var url = MPUriTemplate(matrixUrlTemplate)
        var parameters: HashMap<String, String> = hashMapOf()
        // Origins come before destinations, which the index lists built below depend on.
        val points: MutableList<MPPoint> = mutableListOf()
        points.addAll(origins)
        points.addAll(destinations)

        var coordinates: String = ""
        StringBuilder().apply {
            append(formatCoordinate(points[0].lng, points[0].lat))
            for (i in 1 until points.count()){
                append(';')
                append(formatCoordinate(points[i].lng, points[i].lat))
            }
            coordinates = toString()
        }

        parameters["coordinates"] = coordinates

        val base = url.generate(parameters)
        // With 2 origins and 3 destinations this appends sources=0;1 and destinations=2;3;4.
        val queryUrl = "$base" +
                // Origins must be the first part of the matrix request - i.e. if N origins and M destinations -> origins = {0...N-1}
                "&sources=" + origins.indices.joinToString(";") +
                // and destinations = {N...N+M-1}
                "&destinations=" + destinations.indices.joinToString(";") { "${origins.size + it}" } +
                "&access_token=$mApiKey"

        enqueueRequest(queryUrl, object: HttpResultListener {
            override fun onResult(content: String?, responseStatus: Int) {
                handleResponse(content, responseStatus, listener)
            }
        })
    }

    /**
     * A non-200 status or a null or empty body yields a null response with a null error; malformed
     * JSON yields error 3010 carrying the parser message, or a null error if there is none.
     */
    internal fun handleResponse(content: String?, responseStatus: Int, listener: OnDistanceMatrixResultListener) {
        var parsedContent: DistanceMatrixResponse? = null
        if (responseStatus == 200 && content != null && content.length > 0) {
            try {
                parsedContent = MPJsonParser.parse(content, DistanceMatrixResponse::class.java)
            } catch (ex: JsonSyntaxException) {
                // Complete with failure
                listener.onDistanceMatrixResult(null, ex.message?.let { MIError(3010, it) })
                return
            }
        }
        listener.onDistanceMatrixResult(parsedContent?.toMPDistanceMatrixResponse(), null)
    }

    /**
     * For use in unit tests
     */
    @Suppress("unused")
    fun testHandleResponse(content: String?, responseStatus: Int, listener: OnDistanceMatrixResultListener) {
        handleResponse(content, responseStatus, listener)
    }
}
