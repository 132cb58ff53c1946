// Stand-in for the positioning engine's native-core log level enum (SWIG type).
package com.alrirex.android.sdk._internal.nativesdk;

public enum LogLevel {
    fatal
}
