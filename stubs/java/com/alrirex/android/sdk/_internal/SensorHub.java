// Stand-in for the positioning SDK's sensor hub (its heading and status observers).
package com.alrirex.android.sdk._internal;

import android.os.Bundle;

public class SensorHub {

    public static class HeadingObserver {
        public HeadingCallback callback;
    }

    public static class Listener {
        public StatusCallback callback;
    }

    public interface HeadingCallback {
        void onHeadingChanged(long timestamp, double heading);
    }

    public interface StatusCallback {
        void onStatusChanged(String provider, int status, Bundle extras);
    }
}
