// Stand-in for the positioning SDK's scan collector base class; the scans it is given go no further.
package com.alrirex.android.sdk._internal;

public class ScanCollector {
    public void onScanData(ScanEvent scanEvent, ScanCallbackInfo cbInfo) {
    }
}
