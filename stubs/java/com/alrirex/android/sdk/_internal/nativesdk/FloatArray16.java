// Stand-in for the positioning engine's native-core 16-float array (SWIG type); opaque here.
package com.alrirex.android.sdk._internal.nativesdk;

public class FloatArray16 {
}
