/*
 * Bundles the values of one BLE scan result, all final and set by the constructor, except distance
 * and padding, which the constructor leaves unset so later code can fill in an estimate and a
 * parsed iBeacon part.
 */
package com.alrirex.android.sdk._internal;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

/**
 * One BLE scan result; timestamp is in microseconds.
 */
public class ScanEntry {
    public final String address;
    public final String label;
    public final long timestamp;
    public final int rssi;
    public final List<ParcelUuid> serviceUuids;
    public final SparseArray<byte[]> manufacturerData;
    public final Map<ParcelUuid, byte[]> serviceData;
    public final int flags;
    public final int txPower;
    public final String name;
    /**
     * Stays 0.0 until assigned after construction.
     */
    public double distance;
    /**
     * Null until assigned after construction.
     */
    public CameraPadding padding;

    public ScanEntry(String address, String label, long timestamp, int rssi, List<ParcelUuid> serviceUuids,
                     SparseArray<byte[]> manufacturerData, Map<ParcelUuid, byte[]> serviceData, int flags,
                     int txPower, String name) {
        this.address = address;
        this.label = label;
        this.timestamp = timestamp;
        this.rssi = rssi;
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.flags = flags;
        this.txPower = txPower;
        this.name = name;
    }
}
