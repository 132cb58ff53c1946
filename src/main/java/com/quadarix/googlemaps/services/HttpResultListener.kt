package com.quadarix.googlemaps.services

/** Interface used as a callback for when a http call is finished */
interface HttpResultListener {
    /**  @param result string content from the http call
     *  @param responseStatus response status from the http call
     */
    fun onResult(result: String?, responseStatus: Int)
}
