// Stand-in for the positioning engine's native-core platform location status (SWIG type); keeps what it is given.
package com.alrirex.android.sdk._internal.nativesdk;

public class PlatformLocationStatus {
    public Status gpsStatus;
    public Status networkStatus;
    public Status fusedStatus;
    public boolean available;

    public void setGpsStatus(Status value) {
        gpsStatus = value;
    }

    public void setNetworkStatus(Status value) {
        networkStatus = value;
    }

    public void setFusedStatus(Status value) {
        fusedStatus = value;
    }

    public void setAvailable(boolean value) {
        available = value;
    }

    public static class Status {
        public Reason reason;
        public boolean available;

        public void setReason(Reason value) {
            reason = value;
        }

        public void setAvailable(boolean value) {
            available = value;
        }

        public boolean getAvailable() {
            return available;
        }

        public enum Reason {
            NOT_SUPPORTED, UNAUTHORIZED, NOT_ENABLED
        }
    }
}
