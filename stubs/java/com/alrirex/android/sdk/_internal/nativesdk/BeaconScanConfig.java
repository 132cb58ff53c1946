// Stand-in for the positioning engine's native-core beacon scan configuration (SWIG type).
package com.alrirex.android.sdk._internal.nativesdk;

public class BeaconScanConfig {
    public enum BLEFilter {
        UNKNOWN, PASS_EVERYTHING, EDDYSTONE_UID_ONLY;

        public int swigValue() {
            return ordinal();
        }
    }
}
