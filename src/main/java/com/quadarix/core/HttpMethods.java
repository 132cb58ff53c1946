/*
 * Maps the integer request method codes to their names and tells which of them carries a request
 * body.
 */
package com.quadarix.core;

/**
 * The one-based request methods ApiRequest takes: 1 GET, 2 POST, 3 DELETE.
 */
final class HttpMethods {

    static final int GET = 1;
    static final int POST = 2;
    static final int DELETE = 3;

    private HttpMethods() {
    }

    /**
     * Only POST sends a body; GET, DELETE and any unknown code do not.
     */
    static boolean requiresBody(int method) {
        return method == POST;
    }

    static String getName(int method) {
        switch (method) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case DELETE:
                return "DELETE";
            default:
                return "UNKNOWN";
        }
    }
}
