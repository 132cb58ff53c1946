package com.alrirex.android.sdk._internal;

/**
 * The application's current state; 4 is focused.
 */
public class ApplicationState {

    /**
     * volatile so a write on one thread is seen by readers on other threads.
     */
    public static volatile int state;

    public static int getState() {
        return state;
    }

    public interface ApplicationStateListener {
    }
}
