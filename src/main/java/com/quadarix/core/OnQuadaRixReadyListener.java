package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Callback used in order to know when QuadaRix is ready to be used.
 */
public interface OnQuadaRixReadyListener {
    /**
     * Triggered as soon as QuadaRix is fully initialized
     *
     * @param miError   Provides info about any error occurred, if there was no error => it is Null
     */
    void onQuadaRixReady(MIError miError);
}
