/*
 * Runs Bluetooth LE scans through the platform scanner and turns each live scan result into a
 * ScanEntry queued on a ScanDispatcher. startScanning and stopScanning set the inherited scanning
 * flag, and onScanResult checks it, so results that arrive after a stop are dropped. Each accepted
 * result is posted to the dispatcher's handler thread. There, iBeacon manufacturer data, if
 * present, is parsed into a CameraPadding with an estimated distance. The entry then replaces any
 * pending entry for the same device address, and it is delivered at once when the report interval
 * is short. A registration failure asks the dispatcher to retry.
 */
package com.alrirex.android.sdk._internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BleScanner extends ScannerBase {

    /**
     * When true, startScanning uses the shared BleFilters.defaultFilters list; when false it scans
     * with a single empty filter, which matches every advertisement.
     */
    public final boolean useBuiltInFilters;

    public ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> scanResults) {
            int count = scanResults != null ? scanResults.size() : 0;
            // Batched results are only counted and logged, so only per-result callbacks in
            // onScanResult feed the dispatcher.
            LogHolder.logger.info(ScanServices.TAG, "Ignoring batched BLE scan, count: " + count);
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogHolder.logger.info(ScanServices.TAG, "BLE scan failed, errorCode: " + errorCode);
            // Only an application registration failure schedules a retry, with 6000L passed to the
            // dispatcher; every other error code is just logged.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                dispatcher.scheduleRetry(6000L);
            }
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Callbacks can still arrive after stopScanning clears the flag; checking it here
            // drops them before any work is posted.
            if (!scanning) {
                return;
            }
            final ScanRecord record = result.getScanRecord();
            BluetoothDevice device = result.getDevice();
            String address = device != null ? device.getAddress() : null;
            // Results without a scan record or a device address are discarded, because the entry's
            // key and its advertisement fields both come from them.
            if (record != null && address != null) {
                final String deviceAddress = address;
                // The rest of the work runs on the dispatcher's handler thread, so pendingEntries
                // is only touched from that looper; the check further down enforces this.
                dispatcher.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The timestamp is converted from nanoseconds to microseconds, and the
                        // empty string fills the second constructor argument.
                        ScanEntry entry = new ScanEntry(deviceAddress, "",
                                result.getTimestampNanos() / 1000L,
                                result.getRssi(),
                                record.getServiceUuids(),
                                record.getManufacturerSpecificData(),
                                record.getServiceData(),
                                record.getAdvertiseFlags(),
                                record.getTxPowerLevel(),
                                record.getDeviceName());

                        CameraPadding padding = null;
                        // 76 is Apple's company identifier (iBeacon)
                        byte[] data = record.getManufacturerSpecificData(76);
                        int rssi = result.getRssi();
                        // At least 0x17 (23) bytes are needed because the code reads the UUID from
                        // bytes 2 to 17, major from bytes 18 to 19, minor from bytes 20 to 21 and
                        // the signed tx power from byte 22.
                        if (data != null && data.length >= 0x17) {
                            String uuid;
                            {
                                // format the 16 UUID bytes as a hyphenated lowercase hex string
                                byte[] uuidBytes = Arrays.copyOfRange(data, 0x2, 0x12);
                                int pos = 0;
                                char[] buf = new char[0x24];
                                int i = 0;
                                while (i < uuidBytes.length) {
                                    // Hyphens go before bytes 4, 6, 8 and 10, which gives the
                                    // 8-4-4-4-12 layout: 32 hex digits plus 4 hyphens fill the
                                    // 0x24 (36) character buffer exactly.
                                    if (i == 0x4 || i == 0x6 || i == 0x8 || i == 0xA) {
                                        buf[pos++] = '-';
                                    }
                                    int bits = uuidBytes[i] & 0xFF;
                                    int b = bits >> 4;
                                    // Nibbles 0 to 9 add 0x30 to land on '0' to '9', and nibbles
                                    // 10 to 15 add 0x57 to land on 'a' to 'f', so the byte 0xAB
                                    // becomes "ab".
                                    if (b <= 0x9) {
                                        buf[pos++] = (char) (b + 0x30);
                                    } else {
                                        buf[pos++] = (char) (b + 0x57);
                                    }
                                    b = bits & 0xF;
                                    if (b <= 0x9) {
                                        buf[pos++] = (char) (b + 0x30);
                                    } else {
                                        buf[pos++] = (char) (b + 0x57);
                                    }
                                    i++;
                                }
                                uuid = new String(buf);
                            }
                            // A UUID that UuidUtils judges null yields no CameraPadding, so the
                            // entry is reported without beacon fields.
                            if (!UuidUtils.isNullUuid(uuid)) {
                                int major = ByteUtils.readShort(Arrays.copyOfRange(data, 0x12, 0x14));
                                int minor = ByteUtils.readShort(Arrays.copyOfRange(data, 0x14, 0x16));
                                byte txPower = data[0x16];
                                double r;
                                // An RSSI of 0 gets -1.0 instead of a computed value. Otherwise
                                // the ratio of RSSI to tx power picks the curve. With txPower -59,
                                // RSSI -50 gives a ratio of about 0.847 and r = 0.847^10 ≈ 0.19.
                                // RSSI -59 gives a ratio of 1.0, so r = 0.89976 + 0.111 = 1.01076.
                                if (rssi == 0) {
                                    r = -1.0;
                                } else {
                                    double ratio = (1.0 * rssi) / txPower;
                                    if (ratio < 1.0) {
                                        r = Math.pow(ratio, 10);
                                    } else {
                                        r = 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
                                    }
                                }
                                padding = new CameraPadding(uuid, major, minor, rssi, txPower, r);
                            }
                        }
                        // Only beacon results carry distance and padding, and ScanRadioCollector
                        // uses the padding to pick its beacon path over its service-data path.
                        if (padding != null) {
                            entry.distance = padding.distance;
                            entry.padding = padding;
                        }
                        ScanDispatcher scanDispatcher = dispatcher;
                        if (Looper.myLooper() != scanDispatcher.handler.getLooper()) {
                            throw new IllegalStateException("Looper mismatch");
                        }
                        // keep only the latest entry per device address
                        Iterator<ScanEntry> iterator = scanDispatcher.pendingEntries.iterator();
                        // At most one earlier entry is removed, because the loop stops at the
                        // first match. The new entry is then appended, so that device moves to the
                        // end of the queue.
                        while (iterator.hasNext()) {
                            String pendingAddress = iterator.next().address;
                            if (pendingAddress != null && pendingAddress.equals(entry.address)) {
                                iterator.remove();
                                break;
                            }
                        }
                        scanDispatcher.pendingEntries.add(entry);
                        // With a report interval of at most 100, each entry is delivered
                        // immediately; a longer interval leaves it waiting in pendingEntries here.
                        if (scanDispatcher.handler == null || scanDispatcher.reportInterval <= 100L) {
                            scanDispatcher.deliver();
                        }
                    }
                });
            }
        }
    };

    public BleScanner(BluetoothManager manager, ScanDispatcher dispatcher, boolean useBuiltinFilters) {
        super(manager, dispatcher);
        this.useBuiltInFilters = useBuiltinFilters;
    }

    @Override
    public boolean startScanning() {
        // A second start while already scanning returns false without registering the callback
        // again.
        if (scanning) {
            return false;
        }
        // A null scanner, which means there is no adapter or Bluetooth is neither on nor turning
        // on, leaves scanning false, so the method returns false.
        BluetoothLeScanner leScanner = getLeScanner();
        if (leScanner != null) {
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            try {
                List<ScanFilter> filters;
                if (useBuiltInFilters) {
                    filters = BleFilters.defaultFilters;
                } else {
                    filters = new ArrayList<>();
                    filters.add(new ScanFilter.Builder().build());
                }
                leScanner.startScan(filters, scanSettings, scanCallback);
                // Flushing right after the start pushes any results the controller already holds
                // to scanCallback, where batched ones are only logged.
                leScanner.flushPendingScanResults(scanCallback);
            } catch (NullPointerException npe) {
                LogHolder.logger.warn(ScanServices.TAG, "Failed to start BLE scan due to Android BLE crash");
            } catch (IllegalStateException ise) {
                LogHolder.logger.warn(ScanServices.TAG, "Failed to start BLE due to broken state");
            }

            scanning = true;
        }
        return scanning;
    }

    @Override
    public boolean stopScanning() {
        // Returns true only when a scan was marked active. The flag is cleared even if the scanner
        // is unavailable or stopScan throws, so later results are dropped in onScanResult.
        if (scanning) {
            BluetoothLeScanner leScanner = getLeScanner();
            if (leScanner != null) {
                try {
                    leScanner.stopScan(scanCallback);
                } catch (NullPointerException npe) {
                    LogHolder.logger.warn(ScanServices.TAG, "Failed to stop BLE scan due to Android BLE crash");
                } catch (IllegalStateException ise) {
                    LogHolder.logger.warn(ScanServices.TAG, "Failed to stop BLE due to broken state");
                }
            }
            scanning = false;
            return true;
        }
        return false;
    }

    public final BluetoothLeScanner getLeScanner() {
        BluetoothLeScanner leScanner = null;
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null) {
            int state = adapter.getState();
            // Only STATE_ON and STATE_TURNING_ON yield a scanner; for an adapter that is off or
            // turning off, both start and stop skip the platform calls.
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON) {
                leScanner = adapter.getBluetoothLeScanner();
            }
        }
        return leScanner;
    }
}
