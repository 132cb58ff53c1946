// Stand-in for the positioning SDK's scan services holder; keeps its parts.
package com.alrirex.android.sdk._internal;

public class ScanServices {
    public static final String TAG = "IASensor";

    public final ScanDispatcher dispatcher;
    public final SystemStateListener stateListener;

    public ScanServices(WifiScanner wifiScanner, ScanDispatcher dispatcher, SystemStateListener stateListener) {
        this.dispatcher = dispatcher;
        this.stateListener = stateListener;
    }
}
