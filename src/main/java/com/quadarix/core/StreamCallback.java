package com.quadarix.core;

import java.io.InputStream;

/**
 * HTTP response handler. (InputStream)
 *
 * Used to send a callback from an asynchronous HTTP request
 * containing the result of the request. See {@link ApiRequest}
 *
 */
interface StreamCallback {
    /**
     * Handles streamed data from an `ApiRequest`
     * @param request The HTTPRequest which resulted in this response
     * @param stream  The InputStream as a result of the request
     * @param statusCode The request HTTP status code
     * @param lastModified (Last-Modified) HTTP header value
     */
    void onResponse(ApiRequest request, InputStream stream, int statusCode, String lastModified);

}
