/*
 * Runnable that captures a heading observer, a timestamp and a heading; running it forwards both
 * values to the observer's onHeadingChanged callback on whatever thread runs it.
 */
package com.alrirex.android.sdk._internal;

/**
 * A helper that dispatches callbacks on behalf of
 * {@link SensorHub}.
 */
public class HeadingNotifier implements Runnable {
    public final SensorHub.HeadingObserver listener;
    public final long timestamp;
    public final double heading;

    public HeadingNotifier(SensorHub.HeadingObserver listener, long timestamp, double heading) {
        this.listener = listener;
        this.timestamp = timestamp;
        this.heading = heading;
    }

    @Override
    public void run() {
        listener.callback.onHeadingChanged(timestamp, heading);
    }
}
