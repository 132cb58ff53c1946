package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Entry point from which to grab the QuadaRix results when requesting data.
 * <p>
 * Mainly returned to you with data, error and state in one callback.
 */
public interface OnResultReadyListener  {
    /**
     * Triggered when results ready.
     *
     * @param miError Null if everything was ok, a error code otherwise.
     */
    void onResultReady(MIError miError);
}
