/*
 * Hands one double value to the frame handler's engine sample sink, stamped with the wall-clock
 * time when run executes rather than when the task was created.
 */
package com.alrirex.android.sdk._internal;

public final class DeliverSampleTask implements Runnable {

    public final ArEngine.FrameHandler target;
    public final double value;

    public DeliverSampleTask(ArEngine.FrameHandler target, double value) {
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        target.engine.sampleSink.deliverSample(System.currentTimeMillis(), value);
    }
}
