/*
 * Converts scan entries into Radio records for the engine. onScanData stamps a scan start time and
 * runs collectRadios on every non-null entry into one RadioNode. It submits that node as a
 * RadioScanTask only if at least one radio was added. collectRadios builds a beacon radio for
 * entries with iBeacon padding and BLE radios from service data otherwise, gated by
 * iBeaconEnabled, bleEnabled and uuidFilters. frameSink must hold a FrameSourceHolder before data
 * arrives.
 */
package com.alrirex.android.sdk._internal;

import android.os.ParcelUuid;
import android.os.SystemClock;

import com.alrirex.android.sdk._internal.nativesdk.BeaconScanConfig;
import com.alrirex.android.sdk._internal.nativesdk.IntList;
import com.alrirex.android.sdk._internal.nativesdk.Radio;
import com.alrirex.android.sdk._internal.nativesdk.RadioNode;
import com.alrirex.android.sdk._internal.nativesdk.alrirex;

import java.util.List;
import java.util.Map;

/**
 * Collects radios from scan results and submits them to the engine.
 */
public abstract class ScanRadioCollector extends ScanCollector {

    // holder of the engine, set by the subclass
    protected Object frameSink;
    public boolean iBeaconEnabled;
    public boolean bleEnabled;
    /**
     * Maps a service UUID to a BLEFilter swig value; a null map lets all non-empty service data
     * through, while a non-null map rejects UUIDs it does not list.
     */
    public Map<ParcelUuid, Integer> uuidFilters;
    /**
     * Milliseconds from SystemClock.elapsedRealtime, reset on each valid batch and used as the
     * zero point for radio offsets.
     */
    public long scanStartTime;

    /**
     * Returns true if at least one radio was added to radioNode. An entry with padding never
     * reaches the service-data branch, even when iBeaconEnabled is false.
     */
    public final boolean collectRadios(ScanEntry result, RadioNode radioNode) {
        CameraPadding padding = result.padding;
        boolean collected = false;
        if (padding != null) {
            if (iBeaconEnabled) {
                long hwAddress = MacAddressUtils.parseMacAddress(result.address);
                // parseMacAddress signals an unparseable address with -1, and such entries are
                // logged and skipped.
                if (hwAddress != -1L) {
                    // RSSI is stored as a positive magnitude, so -70 becomes 70.
                    final int rssi = Math.abs(result.rssi);
                    // The entry timestamp is in microseconds and scanStartTime in milliseconds, so
                    // scaling the latter by 1000 aligns them. For a timestamp of 4,800,000 and a
                    // scanStartTime of 5000, the offset is (4,800,000 - 5,000,000) / 1000 = -200
                    // ms.
                    final int offsetMillis = (int) ((result.timestamp - scanStartTime * 1000) / 1000);

                    Radio radio = new Radio();
                    radio.setType(Radio.Type.BEACON);
                    radio.setHwAddress(hwAddress);
                    IntList rssis = new IntList();
                    IntList offsets = new IntList();
                    rssis.add(rssi);
                    offsets.add(offsetMillis);
                    radio.setRssi(rssis);
                    radio.setOffsets(offsets);
                    radio.setMajor(padding.major);
                    radio.setMinor(padding.minor);
                    radio.setAddress(padding.address);
                    radioNode.add(radio);

                    collected = true;
                } else {
                    LogHolder.logger.info("IASensor", "failed to convert iBeacon address to EUI-48, skipping");
                }
            }
        } else if (result.serviceData != null) {
            // Each accepted service-data entry yields its own BLE radio, so one scan entry can add
            // several.
            for (Map.Entry<ParcelUuid, byte[]> entry : result.serviceData.entrySet()) {
                final ParcelUuid parcelUuid = entry.getKey();
                final byte[] serviceData = entry.getValue();
                boolean serviceDataOk = false;
                if (bleEnabled && serviceData != null && serviceData.length != 0) {
                    if (uuidFilters != null) {
                        final Integer type = uuidFilters.get(parcelUuid);
                        // A listed UUID passes when its type is PASS_EVERYTHING, or
                        // EDDYSTONE_UID_ONLY with a first service-data byte of 0; an UNKNOWN or
                        // missing type rejects it.
                        serviceDataOk = type != null
                                && type != BeaconScanConfig.BLEFilter.UNKNOWN.swigValue()
                                && (type == BeaconScanConfig.BLEFilter.PASS_EVERYTHING.swigValue()
                                || (type == BeaconScanConfig.BLEFilter.EDDYSTONE_UID_ONLY.swigValue()
                                && (serviceData[0] & 0xFF) == 0));
                    } else { // if no uuid specific filter present, allow everything
                        serviceDataOk = true;
                    }
                }

                if (serviceDataOk) {
                    long hwAddress = MacAddressUtils.parseMacAddress(result.address);
                    if (hwAddress != -1L) {
                        final int rssi = Math.abs(result.rssi);
                        final int offsetMillis = (int) ((result.timestamp - scanStartTime * 1000) / 1000);

                        Radio radio = new Radio();
                        radio.setType(Radio.Type.BLE);
                        radio.setHwAddress(hwAddress);
                        radio.setRawServiceData(alrirex.buildByteArray(serviceData));
                        IntList rssis = new IntList();
                        IntList offsets = new IntList();
                        rssis.add(rssi);
                        offsets.add(offsetMillis);
                        radio.setRssi(rssis);
                        radio.setOffsets(offsets);
                        // For BLE radios the address field holds the service UUID string, not the
                        // device address.
                        radio.setAddress(parcelUuid.toString());
                        radioNode.add(radio);

                        collected = true;
                    } else {
                        LogHolder.logger.info("IASensor", "failed to convert BLE address to EUI-48, skipping");
                    }
                }
            }
        }
        return collected;
    }


    @Override
    public void onScanData(ScanEvent scanEvent, ScanCallbackInfo cbInfo) {
        if (scanEvent.isValid()) {
            RadioNode radioNode = null;
            List<ScanEntry> entries = scanEvent.isValid() ? (List<ScanEntry>) scanEvent.results : null;
            if (entries != null) {
                // radio offsets are relative to this time
                this.scanStartTime = SystemClock.elapsedRealtime();
                int scanCount = entries.size();
                boolean collected = false;
                RadioNode collectedNode = new RadioNode();
                for (ScanEntry result : entries) {
                    // null entries are skipped
                    if (result != null) {
                        collected |= collectRadios(result, collectedNode);
                    }
                }
                if (collected) {
                    radioNode = collectedNode;
                }
            }
            if (radioNode != null) {
                // The cast throws ClassCastException if frameSink is not a FrameSourceHolder.
                final ArEngine engine = ((FrameSourceHolder) this.frameSink)
                        .engine;
                engine.submit(new RadioScanTask(engine, radioNode), true);
            }
        }
        // The parent handler runs for every event, valid or not, after any radio task has been
        // submitted.
        super.onScanData(scanEvent, cbInfo);
    }

}
