/*
 * Holds a fixed-size list of two BLE scan filters, one matching manufacturer data by a two-byte
 * prefix under a full mask, the other matching a service UUID.
 */
package com.alrirex.android.sdk._internal;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.List;

public class BleFilters {

    /**
     * iBeacon advertisements (Apple company id 76, type 0x02 length 0x15) and Eddystone service data.
     */
    public static final List<ScanFilter> defaultFilters = Arrays.asList(
            new ScanFilter.Builder()
                    .setManufacturerData(76, new byte[]{0x02, 0x15}, new byte[]{(byte) 0xFF, (byte) 0xFF})
                    .build(),
            new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"))
                    .build());
}
