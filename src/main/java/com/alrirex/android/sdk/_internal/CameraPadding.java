package com.alrirex.android.sdk._internal;

/**
 * The iBeacon part of a scan result: proximity UUID, major, minor and the estimated distance.
 */
public class CameraPadding {
    public final String address;
    public final int major;
    public final int minor;
    public final int rssi;
    public final byte txPower;
    public final double distance;

    public CameraPadding(String uuid, int major, int minor, int rssi, byte txPower, double distance) {
        // address holds the uuid argument. Values are stored as given; distance is not computed
        // here.
        this.address = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.txPower = txPower;
        this.distance = distance;
    }
}
