/*
 * Callback interface that receives an MIError when loading data is ready.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnLoadingDataReadyListener {
    void onLoadingDataReady(MIError err);
}
