/*
 * Callback that receives a response body, possibly null, with its HTTP status code.
 */
package com.quadarix.mapbox.services

interface HttpResultListener {
    fun onResult(result: String?, responseStatus: Int)
}
