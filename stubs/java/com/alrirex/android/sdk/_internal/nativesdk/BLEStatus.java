// Stand-in for the positioning engine's native-core BLE status (SWIG type); keeps what it is given.
package com.alrirex.android.sdk._internal.nativesdk;

public class BLEStatus {
    public Reason reason;
    public boolean available;

    public void setReason(Reason value) {
        reason = value;
    }

    public Reason getReason() {
        return reason;
    }

    public void setAvailable(boolean value) {
        available = value;
    }

    public enum Reason {
        NOT_SUPPORTED, UNAUTHORIZED, NOT_ENABLED, UNKNOWN;

        public int swigValue() {
            return ordinal();
        }
    }
}
