/*
 * Feeds BLE advertisements into the scanner's callback and on to the dispatcher. The collected
 * scan entries then go to a collector whose frame sink wraps a test engine, and the tests check
 * the radios that engine receives. Each test turns the shadow adapter on and starts scanning
 * before scanning any device. The second test sets a report interval, so entries stay pending
 * instead of being delivered. Collector flags and UUID filters are written straight to its fields
 * before onScanData is called, and engine.submitted records what passes.
 */
package com.alrirex.android.sdk._internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alrirex.android.sdk._internal.nativesdk.BeaconScanConfig;
import com.alrirex.android.sdk._internal.nativesdk.Radio;
import com.alrirex.android.sdk._internal.nativesdk.RadioNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanRadioCollectorTest {

    /**
     * Service UUID 0xFEAA in the standard Bluetooth base UUID; the filter map is keyed by it, and
     * the BLE radio reports it as its address.
     */
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The dispatcher is bound to the main looper, so scan() idles that looper after each result to
     * let the posted work run.
     */
    private final ScanDispatcher dispatcher = new ScanDispatcher(context, -201, Looper.getMainLooper());
    private final BleScanner scanner = new BleScanner(
            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE), dispatcher, false);
    private final ArEngine engine = new ArEngine();
    /**
     * Anonymous subclass whose instance initializer points frameSink at a holder wrapping the test
     * engine, so whatever the collector submits lands in engine.submitted.
     */
    private final ScanRadioCollector collector = new ScanRadioCollector() {
        {
            FrameSourceHolder holder = new FrameSourceHolder();
            holder.engine = engine;
            frameSink = holder;
        }
    };

    /**
     * Builds a ScanResult for the given address, RSSI and raw advertisement, with a timestamp of 5
     * s in nanoseconds, hands it to the scanner's callback and then runs the main looper until
     * idle.
     */
    private void scan(String address, int rssi, byte[] advertisement) {
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(advertisement), rssi, 5_000_000_000L);
        scanner.scanCallback.onScanResult(0, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] iBeacon() {
        // flags, then manufacturer data: Apple (0x004C), type 0x02 len 0x15, UUID, major 0x0102, minor 0x00FF, tx -59
        byte[] adv = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, adv, 0, head.length);
        // The 16 UUID bytes 0xA0 to 0xAF follow the 9-byte header; they become the address
        // a0a1a2a3-a4a5-... checked below.
        for (int i = 0; i < 16; i++) {
            adv[9 + i] = (byte) (0xA0 + i);
        }
        // Major bytes 0x01 0x02 read big-endian give 258, and minor bytes 0x00 0xFF give 255, as
        // asserted on the radio.
        adv[25] = 0x01;
        adv[26] = 0x02;
        adv[27] = 0x00;
        adv[28] = (byte) 0xFF;
        adv[29] = (byte) -59;
        return adv;
    }

    private static byte[] eddystone(byte frameType) {
        // service data for 0xFEAA: frame type then two bytes
        return new byte[]{0x06, 0x16, (byte) 0xAA, (byte) 0xFE, frameType, 0x11, 0x22};
    }

    @Test
    public void bleScanResultsBecomeRadiosSubmittedToTheEngine() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        assertTrue(scanner.startScanning());
        scan("00:25:9C:CF:1C:AD", -70, iBeacon());
        scan("00:25:9C:CF:1C:AE", -60, eddystone((byte) 0x00));

        // With no report interval set, each scan is delivered on its own: two deliveries, each
        // holding a single entry.
        assertEquals(2, dispatcher.delivered.size());
        ScanEntry beacon = dispatcher.delivered.get(0).get(0);
        assertEquals("a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf", beacon.padding.address);
        assertEquals(3.47, beacon.distance, 0.01);

        collector.iBeaconEnabled = true;
        collector.bleEnabled = true;
        // The UID-only filter for 0xFEAA lets frame type 0x00 through here; the next test shows
        // that frame type 0x10 does not pass.
        collector.uuidFilters = Collections.singletonMap(EDDYSTONE,
                BeaconScanConfig.BLEFilter.EDDYSTONE_UID_ONLY.swigValue());
        collector.onScanData(new ScanEvent(List.of(beacon, dispatcher.delivered.get(1).get(0))),
                new ScanCallbackInfo());

        // One RadioScanTask is submitted, and its node lists radios in entry order: the iBeacon
        // first, then the Eddystone one.
        RadioNode node = ((RadioScanTask) engine.submitted.get(0)).radioNode;
        assertEquals(2, node.radios.size());
        Radio ibeacon = node.radios.get(0);
        assertEquals(Radio.Type.BEACON, ibeacon.type);
        // The address 00:25:9C:CF:1C:AD is packed into a long, and RSSI is kept as its magnitude:
        // -70 becomes 70.
        assertEquals(0x00259CCF1CADL, ibeacon.hwAddress);
        assertEquals(258, ibeacon.major);
        assertEquals(255, ibeacon.minor);
        assertEquals(List.of(70), ibeacon.rssi.values);
        Radio ble = node.radios.get(1);
        assertEquals(Radio.Type.BLE, ble.type);
        assertEquals(EDDYSTONE.toString(), ble.address);
        // The service data bytes after the 0xFEAA UUID: frame type 0x00, then 0x11 and 0x22.
        assertArrayEquals(new byte[]{0x00, 0x11, 0x22}, ble.rawServiceData);
        assertEquals(List.of(60), ble.rssi.values);
    }

    @Test
    public void pendingEntriesKeepLatestPerDeviceAndFilteredOutEntriesSubmitNothing() {
        // With a report interval, results collect in pendingEntries instead of being delivered at
        // once.
        dispatcher.reportInterval = 1000L;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        scanner.startScanning();
        scan("00:25:9C:CF:1C:AE", -80, eddystone((byte) 0x10));
        scan("00:25:9C:CF:1C:AE", -60, eddystone((byte) 0x10));
        // Two results from the same device leave one pending entry, and it carries the later RSSI
        // of -60.
        assertEquals(1, dispatcher.pendingEntries.size());
        assertEquals(-60, dispatcher.pendingEntries.get(0).rssi);

        collector.bleEnabled = true;
        collector.uuidFilters = Collections.singletonMap(EDDYSTONE,
                BeaconScanConfig.BLEFilter.EDDYSTONE_UID_ONLY.swigValue());
        collector.onScanData(new ScanEvent(dispatcher.pendingEntries), new ScanCallbackInfo());
        // The only entry fails the UID-only filter, so the engine gets no task at all, not even an
        // empty one.
        assertTrue(engine.submitted.isEmpty());
    }
}
