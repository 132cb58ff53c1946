/*
 * Maps an HTTP status code to a category by its hundreds digit.
 */
package com.quadarix.core;

/**
 * Helper class to map HTTP status codes to status code categories.
 */
class HttpStatusMapper
{
    static final int INFORMATIONAL_REQUEST = 1; // 100 - 199
    static final int SUCCESSFUL_REQUEST    = 2; // 200 - 299
    static final int REDIRECTED_REQUEST    = 3; // 300 - 399
    static final int CLIENT_ERROR          = 4; // 400 - 499
    static final int SERVER_ERROR          = 5; // 500 - 599
    static final int UNKNOWN_ERROR         = 6; // Could not determine


    static int categorize( int status )
    {
        // Integer division keeps the hundreds digit: 404 gives 4 and CLIENT_ERROR. 99, 600 and
        // -404 (giving 0, 6 and -4) all fall to UNKNOWN_ERROR.
        return switch ( status / 100 )
        {
            case 1 -> INFORMATIONAL_REQUEST;
            case 2 -> SUCCESSFUL_REQUEST;
            case 3 -> REDIRECTED_REQUEST;
            case 4 -> CLIENT_ERROR;
            case 5 -> SERVER_ERROR;
            default -> UNKNOWN_ERROR;
        };
    }
}
