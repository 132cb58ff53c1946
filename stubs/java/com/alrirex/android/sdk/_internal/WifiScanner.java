// Stand-in for the positioning SDK's Wi-Fi scanner; keeps its parts and scans nothing.
package com.alrirex.android.sdk._internal;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

public class WifiScanner {
    public final Context context;
    public final WifiManager wifiManager;
    public final RateLimiter.Interval interval;
    public final Looper looper;

    public WifiScanner(Context context, WifiManager wifiManager, RateLimiter.Interval interval, Looper looper) {
        this.context = context;
        this.wifiManager = wifiManager;
        this.interval = interval;
        this.looper = looper;
    }
}
