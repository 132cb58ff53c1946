/*
 * Immutable holder that pairs a PacketSink with a message type, a payload array and a separate
 * length, all fixed at construction.
 */
package com.alrirex.android.sdk._internal;

public class BufferedMessage extends BaseMessage {
    public final PacketSink sink;
    public final int type;
    public final byte[] payload;
    public final int length;

    public BufferedMessage(PacketSink sink, int type, byte[] payload, int length) {
        this.sink = sink;
        this.type = type;
        this.payload = payload;
        this.length = length;
    }
}
