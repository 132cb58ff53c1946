package com.quadarix.core;

/**
 * An interface for designating a provider of position updates.
 * Position providers forward their updates to receivers via {@link OnPositionUpdateListener}, or
 * can be queried by getLatestPosition(). Start the provider by adding an <code>OnPositionUpdateListener</code>.
 * See MPPositionResult for the information contained in a position update.
 */
public interface MPPositionProvider {

    /**
     * Add this as a listener to receive position updates.
     * Note that this call will start the position collection for the object, unless it was already running.
     * Stop it using removeOnPositionUpdateListener.
     *
     * @param listener an OnPositionUpdateListener for the object which implements the interface
     */
    void addOnPositionUpdateListener(OnPositionUpdateListener listener);

    /**
     * Get the latest position. This will always return the most recent known position. If unknown,
     * a null will be returned.
     */
    MPPositionResultInterface getLatestPosition();

    /**
     * Remove/unregister the listener.
     *
     * @param listener an OnPositionUpdateListener for the object which is leaving the position provider.
     */
    void removeOnPositionUpdateListener(OnPositionUpdateListener listener);
}
