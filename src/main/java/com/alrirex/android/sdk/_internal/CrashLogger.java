/*
 * Handles uncaught exceptions by writing a fatal crash record through the engine's logger and then
 * passing the exception on to the process default handler. The record is written only for crashes
 * on the log thread while the engine is running, started and not stopped.
 */
package com.alrirex.android.sdk._internal;

import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.alrirex.android.sdk._internal.nativesdk.LogLevel;

public final class CrashLogger implements Thread.UncaughtExceptionHandler {

    public final ArEngine sdk;
    public final HandlerThread logThread;

    public static Thread.UncaughtExceptionHandler create(ArEngine sdk, HandlerThread logThread) {
        return new CrashLogger(sdk, logThread);
    }

    public CrashLogger(ArEngine sdk, HandlerThread logThread) {
        this.sdk = sdk;
        this.logThread = logThread;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Throwable crashEx = e;
        final ArEngine sdk = this.sdk;
        HandlerThread logThread = this.logThread;
        try {
            // The crash is recorded only when it occurs on logThread's looper and the engine is
            // active; a null logger skips the record and leaves crashed unset.
            if (Looper.myLooper() == logThread.getLooper() && sdk.running && sdk.started && !sdk.stopped) {
                if (sdk.logger != null) {
                    sdk.crashed = true;
                    String crashMsg = "CRASH\n";
                    crashMsg += crashEx.getClass().getName() + "\n";
                    crashMsg += crashEx.getMessage() + "\n";
                    crashMsg += Log.getStackTraceString(crashEx) + "\n";
                    sdk.logger.log(LogLevel.fatal, crashMsg);
                }
            }
        } catch (Throwable ex) {
        }
        // Any failure while building or writing the record is swallowed above, so the default
        // handler is still reached with the original exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, crashEx);
    }
}
