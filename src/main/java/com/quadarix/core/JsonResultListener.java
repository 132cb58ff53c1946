package com.quadarix.core;

/**
 * Callback used by UrlClient.loadJson. It fires for error statuses too, so implementations must
 * check status themselves.
 */
interface JsonResultListener
{
    /**
     * Callback interface to for notification subscribers of server responses. The interface is implemented regardless of result HTTP code (200, 404, 403 etc...)
     *
     * @param request             The original request object.
     * @param result              The JSON result.
     * @param status              HTTP status code.
     * @param statusErrorMessage  Optional error message.
     */
    void onResult(ApiRequest request, String result, int status, String statusErrorMessage);
}
