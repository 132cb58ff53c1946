// Stand-in for the positioning engine's native-core event type enum (SWIG type).
package com.alrirex.android.sdk._internal.nativesdk;

public enum Type {
    BLEStatus,
    PlatformLocationStatus,
    WifiStatus,
    DozeMode,
    ApplicationLifecycle,
    MemoryWarning,
    ApplicationFocus,
    AirplaneMode,
    ConnectivityStatuts,
    BatteryStatus,
    ScreenStatus,
    PowerSaveMode
}
