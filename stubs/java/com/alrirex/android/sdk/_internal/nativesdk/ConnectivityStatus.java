// Stand-in for the positioning engine's native-core connectivity status (SWIG type); keeps what it is given.
package com.alrirex.android.sdk._internal.nativesdk;

public class ConnectivityStatus {
    public boolean connected;
    public Type type = Type.OTHER;

    public void setConnected(boolean value) {
        connected = value;
    }

    public void setType(Type value) {
        type = value;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        WIFI, CELLULAR, OTHER;

        public int swigValue() {
            return ordinal();
        }
    }
}
