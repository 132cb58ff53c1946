// Stand-in for the positioning engine's native-core Wi-Fi status (SWIG type); keeps what it is given.
package com.alrirex.android.sdk._internal.nativesdk;

public class WifiStatus {
    public Reason reason;
    public boolean available;
    public boolean rttAvailable;
    public boolean throttled;

    public void setReason(Reason value) {
        reason = value;
    }

    public Reason getReason() {
        return reason;
    }

    public void setAvailable(boolean value) {
        available = value;
    }

    public void setRttAvailable(boolean value) {
        rttAvailable = value;
    }

    public void setThrottled(boolean value) {
        throttled = value;
    }

    public enum Reason {
        NOT_SUPPORTED, UNAUTHORIZED, NOT_ENABLED, UNKNOWN;

        public int swigValue() {
            return ordinal();
        }
    }
}
