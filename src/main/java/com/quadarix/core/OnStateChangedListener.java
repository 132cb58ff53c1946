package com.quadarix.core;

/**
 * Entry point used for returning isDataReady status
 *
 */
public interface OnStateChangedListener {
    /**
     * Triggered when data is been loaded status changed
     *
     * @param isDataReady True if data was loaded.
     *                    False if no data in data base or an error occurred
     */
    void onStateChanged(boolean isDataReady);
}
