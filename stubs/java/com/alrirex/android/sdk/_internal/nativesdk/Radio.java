// Stand-in for the positioning engine's native-core radio record (SWIG type); keeps what it is given.
package com.alrirex.android.sdk._internal.nativesdk;

public class Radio {
    public Type type;
    public long hwAddress;
    public IntList rssi;
    public IntList offsets;
    public int major;
    public int minor;
    public String address;
    public byte[] rawServiceData;

    public void setType(Type value) {
        type = value;
    }

    public void setHwAddress(long value) {
        hwAddress = value;
    }

    public void setRssi(IntList value) {
        rssi = value;
    }

    public void setOffsets(IntList value) {
        offsets = value;
    }

    public void setMajor(int value) {
        major = value;
    }

    public void setMinor(int value) {
        minor = value;
    }

    public void setAddress(String value) {
        address = value;
    }

    public void setRawServiceData(byte[] value) {
        rawServiceData = value;
    }

    public enum Type {
        BEACON, BLE
    }
}
