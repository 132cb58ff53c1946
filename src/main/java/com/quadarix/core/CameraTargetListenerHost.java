package com.quadarix.core;

/**
 * Marker interface.
 */
interface CameraTargetListenerHost {
}
