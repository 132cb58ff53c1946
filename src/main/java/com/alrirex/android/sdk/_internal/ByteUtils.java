package com.alrirex.android.sdk._internal;

public class ByteUtils {

    /**
     * Reads two bytes as a big-endian unsigned value.
     */
    public static int readShort(byte[] bytes) {
        // Needs at least two bytes. The masks stop sign extension: {0x01, (byte) 0xFF} gives 511,
        // not -1.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }
}
