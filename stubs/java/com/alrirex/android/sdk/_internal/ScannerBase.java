// Stand-in for the positioning SDK's scanner base class.
package com.alrirex.android.sdk._internal;

import android.bluetooth.BluetoothManager;

public abstract class ScannerBase {
    public boolean scanning;
    public final ScanDispatcher dispatcher;
    public final BluetoothManager bluetoothManager;

    public ScannerBase(BluetoothManager bluetoothManager, ScanDispatcher dispatcher) {
        this.bluetoothManager = bluetoothManager;
        this.dispatcher = dispatcher;
    }

    public abstract boolean startScanning();

    public abstract boolean stopScanning();
}
