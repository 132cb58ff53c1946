package com.quadarix.core;

/**
 * <p>
 * Implement this interface to listen for position updates of MPPositionResultInterface.
 *
 */
public interface OnPositionUpdateListener {
    /**
     * Provides information that it could not continue with this positioningProvider.
     * @param positioningProvider Which position provider failed
     */
    void onPositionFailed(MPPositionProvider positioningProvider);

    /**
     * Provides {@link MPPositionResultInterface} interface, which is the ultimate interface for consuming position data.
     */
    void onPositionUpdate(MPPositionResultInterface positionResult);

    /**
     * Provides information that it detected a positioningProvider and that it is now running.
     */
    void onPositioningStarted(MPPositionProvider positioningProvider);
}
