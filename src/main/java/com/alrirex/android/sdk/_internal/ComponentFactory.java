/*
 * Builds the scanning stack and the state monitor. createSensorService creates a WifiScanner, a
 * ScanDispatcher and a SystemStateListener, wraps them in ScanServices and hands that to a new
 * SensorService.
 */
package com.alrirex.android.sdk._internal;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Factory for the sensor service and the system state monitor.
 */
public class ComponentFactory {

    public SensorService createSensorService(Context context,
                                             Handler callbackHandler,
                                             SensorListener androidSensorListener) {
        // All three scan components receive this looper, the one behind callbackHandler, so they
        // share its thread.
        Looper handlerLooper = callbackHandler.getLooper();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ScanServices scanServices = new ScanServices(
                new WifiScanner(context, wifiManager, new RateLimiter.Interval(500),
                        handlerLooper),
                new ScanDispatcher(context,
                        -201, handlerLooper),
                new SystemStateListener(context, handlerLooper));
        return new SensorService(scanServices, callbackHandler, androidSensorListener);
    }

    public SystemStateMonitor createTracker(
            EventSink eventSink, Application context) {
        return new SystemStateMonitor(eventSink, context);
    }
}
