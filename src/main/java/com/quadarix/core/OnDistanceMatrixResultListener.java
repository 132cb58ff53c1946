package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Listener for receiving callback when requesting a distance matrix response.
 *
 */
public interface OnDistanceMatrixResultListener {
    /**
     * Method called after a distance matrix response has been received.
     *
     * @param response MPDistanceMatrixResponse object, null if error was returned
     * @param err    MIError object containing error info - null if no error
     */
    void onDistanceMatrixResult(final MPDistanceMatrixResponse response, final MIError err);
}
