/*
 * Integer codes for the SDK lifecycle. They count up from 0 through initialisation and
 * synchronisation to STATE_READY at 7, with -1 for a failed data synchronisation. stateName turns
 * a code into the matching constant's name.
 */
package com.quadarix.core;

/**
 * MISDK (QuadaRix) state constants
 */
class SdkState
{
    static final int STATE_NOT_INITIALIZED = 0;
    static final int STATE_INITIALIZING = 1;
    static final int STATE_INITIALIZING_RESOLVING_GATEWAY = 2;
    static final int STATE_INITIALIZING_RESOLVING_GATEWAY_SYNCC = 3;
    static final int STATE_NO_DATA_SYNCHRONIZED = 4;
    static final int STATE_APPUSERROLES_SYNCHRONIZING = 5;
    static final int STATE_DATA_SYNCHRONIZING = 6;
    static final int STATE_READY = 7;
    /**
     * Kept outside the 0 to 7 range so it never collides with a progress state.
     */
    static final int STATE_DATA_SYNCHRONIZATION_ERROR = -1;


    static String stateName(int state) {

        switch (state) {
            case STATE_NOT_INITIALIZED:
                return "STATE_NOT_INITIALIZED";
            case STATE_INITIALIZING:
                return "STATE_INITIALIZING";
            case STATE_INITIALIZING_RESOLVING_GATEWAY:
                return "STATE_INITIALIZING_RESOLVING_GATEWAY";
            case STATE_INITIALIZING_RESOLVING_GATEWAY_SYNCC:
                return "STATE_INITIALIZING_RESOLVING_GATEWAY_SYNCC";
            case STATE_NO_DATA_SYNCHRONIZED:
                return "STATE_NO_DATA_SYNCHRONIZED";
            case STATE_APPUSERROLES_SYNCHRONIZING:
                return "STATE_APPUSERROLES_SYNCHRONIZING";
            case STATE_DATA_SYNCHRONIZING:
                return "STATE_DATA_SYNCHRONIZING";
            case STATE_READY:
                return "STATE_READY";
            case STATE_DATA_SYNCHRONIZATION_ERROR:
                return "STATE_DATA_SYNCHRONIZATION_ERROR";
        }

        // Codes outside the listed constants give an empty string.
        return "";
    }

}
