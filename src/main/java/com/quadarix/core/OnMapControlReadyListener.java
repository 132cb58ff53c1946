package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Callback used when mapControl is ready to be used.
 */
public interface OnMapControlReadyListener {
    /**
     * Triggered as soon as mapControl is ready
     *
     * @param mapControl The actual implementation of the mapControl, in the case its correctly loaded null otherwise
     * @param miError   Null if everything went as expected or an error otherwise
     */
    void onMapControlReady(MapControl mapControl, MIError miError);
}
