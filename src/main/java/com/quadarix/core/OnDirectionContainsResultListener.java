package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Listener for receiving callback when checking if routing points are available.
 *
 */
public interface OnDirectionContainsResultListener {
    /**
     * Method called when the contains result is available.
     *
     * @param result IDs of the result
     * @param err    MIError object containing error info - null if no error
     */
    void onContainsResult(final String[] result, final MIError err);
}
