package com.quadarix.core;

/**
 * Listener for the event when the QuadaRix core API is done setting up the internal
 * data structures and is ready to use.
 */
public interface MPReadyListener {
    /**
     * Called when all data has been synced so everything is ready
     */
    void onResult();
}
