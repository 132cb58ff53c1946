// Stand-in for the positioning engine's native-core module class (SWIG module functions).
package com.alrirex.android.sdk._internal.nativesdk;

import java.util.Arrays;

public class alrirex {
    // the native side takes its own copy of the bytes
    public static byte[] buildByteArray(byte[] bytes) {
        return Arrays.copyOf(bytes, bytes.length);
    }
}
