/*
 * Forwards a stored status code and extras Bundle to the listener's callback as one status change
 * when run.
 */
package com.alrirex.android.sdk._internal;

import android.os.Bundle;

public class StatusChangeNotifier implements Runnable {
    public final SensorHub.Listener listener;
    public final int status;
    public final Bundle extras;

    /**
     * The Bundle is kept by reference and passed on unchanged, so the caller's later edits to it
     * are visible when run executes.
     */
    public StatusChangeNotifier(SensorHub.Listener listener, int statusCode, Bundle inExtras) {
        this.listener = listener;
        this.status = statusCode;
        this.extras = inExtras;
    }

    @Override
    public void run() {
        // The provider name passed is always "AlriRex", whatever the status.
        this.listener.callback.onStatusChanged("AlriRex", this.status, this.extras);
    }
}
