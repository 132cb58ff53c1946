// Stand-in for the positioning engine's native-core battery status (SWIG type); keeps what it is given.
package com.alrirex.android.sdk._internal.nativesdk;

public class BatteryStatus {
    public int percentage;
    public State state;

    public void setPercentage(int value) {
        percentage = value;
    }

    public void setState(State value) {
        state = value;
    }

    public enum State {
        UNPLUGGED, PLUGGED, UNKNOWN
    }
}
