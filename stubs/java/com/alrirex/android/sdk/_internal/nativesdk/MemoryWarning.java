// Stand-in for the positioning engine's native-core memory warning enum (SWIG type).
package com.alrirex.android.sdk._internal.nativesdk;

public enum MemoryWarning {
    MODERATE, LOW, CRITICAL
}
