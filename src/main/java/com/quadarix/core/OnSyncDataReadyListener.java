package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Used for notifying the user when a synchronization has finished.
 *
 */
public interface OnSyncDataReadyListener {
    /**
     * Triggered when synchronization data is ready
     * @param miError Null if everything was ok, a error code otherwise
     */
    void onSyncReady(MIError miError);
}
