// Stand-in for the positioning SDK's scan event (a batch of scan results).
package com.alrirex.android.sdk._internal;

import java.util.List;

public class ScanEvent {
    public final List<?> results;

    public ScanEvent(List<?> results) {
        this.results = results;
    }

    public boolean isValid() {
        return results != null;
    }
}
