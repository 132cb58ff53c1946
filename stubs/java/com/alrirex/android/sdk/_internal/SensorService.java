// Stand-in for the positioning SDK's sensor service; keeps its parts.
package com.alrirex.android.sdk._internal;

import android.os.Handler;

public class SensorService {
    public final ScanServices scanServices;
    public final Handler callbackHandler;
    public final SensorListener listener;

    public SensorService(ScanServices scanServices, Handler callbackHandler, SensorListener listener) {
        this.scanServices = scanServices;
        this.callbackHandler = callbackHandler;
        this.listener = listener;
    }
}
