// Stand-in for the positioning SDK's scan collector base class; keeps the last scan it was given.
package com.alrirex.android.sdk._internal;

public class ScanCollector {
    public ScanEvent lastEvent;

    public void onScanData(ScanEvent scanEvent, ScanCallbackInfo cbInfo) {
        lastEvent = scanEvent;
    }
}
