package com.quadarix.core;

/**
 * Listener to retrieve the AuthDetails data from QuadaRix initialization
 *
 * When initializing QuadaRix, this listener can be used to receive the received AuthDetails
 * object after successful initialization
 */
public interface OnAuthDetailsReadyListener {
    /**
     * Method invoked after QuadaRix has successfully initialized and received the AuthDetails
     * object.
     *
     * @param authDetails the received AuthDetails
     */
    void onAuthDetailsReady(MPAuthDetails authDetails);
}
