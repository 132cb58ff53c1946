package com.quadarix.core;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.quadarix.core.errors.QuadaRixException;

/**
 * Utility classmimicking contracs. Idea is that you will quickly find problems during development.
 * <p>
 * <p>
 * Methods to ensure correct usage - like
 * <ul>
 * <li>Checking mandatory fields in requests
 * <li>Checking the model of interest is initialized before use
 * <li>Checking correct threads before use
 * </ul>
 */
class Check {
    interface NotInitializedCallback {
        void onNotInitialized();
    }

    /**
     * Ensures that an expression involving a parameter of the calling method holds.
     *
     * @param expression       a boolean expression
     * @param errorMessageArgs the exception message to use if the check fails. A developer
     *                         mode will cause an exception to be raised.
     * @return the value of the expression
     */
    static boolean checkArgument(boolean expression, Object errorMessageArgs) {
        // Only throws in developer mode; otherwise the result is returned so callers can branch on
        // it.
        if (MPDebugLog.isDeveloperMode()) {
            if (!expression) {
                throw new IllegalArgumentException(String.valueOf(errorMessageArgs));
            }
        }
        return expression;
    }

    static boolean checkInitialized() {
        boolean result = true;

        // Requires both an instance and a started SDK; failing either counts as not initialized.
        if (QuadaRix.instance == null
                || !QuadaRix.isStarted()) {
            if (MPDebugLog.isDeveloperMode()) {
                StringBuilder msg = new StringBuilder();
                msg.append(MPDebugLog.sGeneralTag)
                        .append(" -  ")
                        .append("QuadaRix SDK hasn't been initialized");
                throw new QuadaRixException(msg.toString());
            }
            result = false;
        }
        return result;
    }

    static void checkNotOnLocationThread() {
        if (MPDebugLog.isDeveloperMode()) {
            // Passes on either the location thread or the render thread; only throws in developer
            // mode.
            if (!TaskExecutor.isLocationThread() && !TaskExecutor.isRenderThread()) {
                throw new IllegalStateException("Not on the SDK Location Service or render thread: " + info());
            }
        }
    }

    static void checkMainThread() {
        if (MPDebugLog.isDeveloperMode()) {
            // Only enforced in developer mode; in other modes this is a no-op.
            if (!TaskExecutor.isUiThread()) {
                throw new IllegalStateException("Not on the main thread");
            }
        }
    }

    static boolean initFailedDueToNetwork() {
        return QuadaRix.instance != null
                && QuadaRix.isInitializationFailed();
    }

    /**
     * Will check if the MapsIndoor SDK has been initialized, if not, then trigger the
     * callback method provided, onNotInitialized.
     * This especially useful for asynchronous workflows where it could be beneficial
     * to stop early if the MapsIndoor SDK isn't initialized.
     * <p>
     * The methods returns true if MapsIndoor SDK has been initialized, and false if not.
     *
     * @param callback function
     * @return true if the SDK has been initialized
     */
    static boolean ensureInitialized(@NonNull NotInitializedCallback callback) {
        boolean result = true;

        // The callback runs synchronously, before false is returned, so callers can stop early.
        if (QuadaRix.instance == null
                || !QuadaRix.isStarted()) {
            callback.onNotInitialized();
            result = false;
        }

        return result;
    }

    /**
     * Will ensure that the QuadaRix SDK has been properly initialized and return a
     * boolean result status. If QuadaRix SDK has not been initialized the method will
     * return false.
     * <p>
     * This method can be called by all users of the QuadaRix SDK, and can be used to guard
     * against QuadaRix SDK usage, that requires QuadaRix SDK to have been initialized.
     *
     * @param caller    String to indicate the caller class and method
     * @return boolean result
     * @throws QuadaRixException in developer mode when the SDK has not been initialized
     */
    static boolean requireInitialized(String caller) throws QuadaRixException {
        boolean result = true;

        if (QuadaRix.instance == null
                || !QuadaRix.isStarted()) {
            if (MPDebugLog.isDeveloperMode()) {
                String msg = MPDebugLog.sGeneralTag +
                        caller;
                throw new QuadaRixException(msg);
            }
            result = false;
        }

        return result;
    }

    /**
     * Thread name and main-looper check, appended to thread-check failure messages.
     */
    private static String info() {
        StringBuilder builder = Strings.newStringBuilder("Thread Name: ")
                .append(Thread.currentThread().getName()).append(", ")
                .append("isMain: ").append(Looper.myLooper() == Looper.getMainLooper());
        return builder.toString();
    }
}
