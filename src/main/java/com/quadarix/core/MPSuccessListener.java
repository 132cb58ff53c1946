package com.quadarix.core;

/**
 * Tells whether an operation on the map, such as setting a filter, succeeded.
 */
public interface MPSuccessListener {
    /**
     * Neither callback carries a reason or an error code.
     */
    void onSuccess();

    void onFailure();
}
