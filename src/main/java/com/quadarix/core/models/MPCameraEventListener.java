/*
 * Callback that receives camera events.
 */
package com.quadarix.core.models;

public interface MPCameraEventListener {
    void onCameraEvent(MPCameraEvent event);
}
