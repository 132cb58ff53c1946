package com.alrirex.android.sdk._internal;

/**
 * A helper class that keeps a hard reference to the
 * arguments needed to pass the bytes on.
 */
public final class ByteWriteTask implements Runnable {
    /**
     * Keeps the frame bytes referenced until run writes them to the owner's frame sink.
     */
    public final ArEngine.FrameHandler frameHandler;
    public final byte[] bytes;

    public ByteWriteTask(ArEngine.FrameHandler frameHandler, byte[] bytes) {
        this.frameHandler = frameHandler;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        frameHandler.owner.frameSink.write(bytes);
    }
}
