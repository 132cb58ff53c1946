// Stand-in for the positioning engine's native-core application lifecycle enum (SWIG type).
package com.alrirex.android.sdk._internal.nativesdk;

public enum ApplicationLifecycle {
    ENTER_FOREGROUND, ENTER_BACKGROUND
}
