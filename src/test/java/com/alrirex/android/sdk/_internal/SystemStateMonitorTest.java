/*
 * Tests that the tracker built by ComponentFactory turns battery broadcasts, connectivity
 * broadcasts and trim-memory callbacks into typed events, posting one only when the state differs
 * from the last one posted. Each test calls the tracker's receiver or callbacks directly and then
 * checks the types and payloads that the EventSink collected. JUnit makes a new instance for each
 * test, so every test starts with an empty sink and a fresh monitor.
 */
package com.alrirex.android.sdk._internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.alrirex.android.sdk._internal.nativesdk.BatteryStatus;
import com.alrirex.android.sdk._internal.nativesdk.ConnectivityStatus;
import com.alrirex.android.sdk._internal.nativesdk.MemoryWarning;
import com.alrirex.android.sdk._internal.nativesdk.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SystemStateMonitorTest {

    /**
     * Built per test instance, so no recorded events or remembered state carry over from one test
     * to the next.
     */
    private final EventSink sink = new EventSink();
    private final SystemStateMonitor monitor =
            new ComponentFactory().createTracker(sink, RuntimeEnvironment.getApplication());

    /**
     * Builds an ACTION_BATTERY_CHANGED intent with plugged, level and scale extras and passes it
     * straight to the receiver, with no real broadcast involved.
     */
    private void battery(int plugged, int level, int scale) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale);
        monitor.receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void batteryBroadcastPostsOnlyChanges() {
        // The first call posts an event and the identical second one posts nothing. The third
        // differs only in its plugged value, so it posts the second event.
        battery(0, 37, 50);
        battery(0, 37, 50);
        battery(BatteryManager.BATTERY_PLUGGED_USB, 37, 50);

        assertEquals(Arrays.asList(Type.BatteryStatus, Type.BatteryStatus), sink.types);
        BatteryStatus first = sink.events.get(0).batteryStatus;
        // The expected 74 is level 37 out of scale 50 expressed as a percentage: 37 * 100 / 50 =
        // 74.
        assertEquals(74, first.percentage);
        // A plugged value of 0 is expected to map to UNPLUGGED, and BATTERY_PLUGGED_USB to
        // PLUGGED.
        assertEquals(BatteryStatus.State.UNPLUGGED, first.state);
        assertEquals(BatteryStatus.State.PLUGGED, sink.events.get(1).batteryStatus.state);
    }

    @Test
    public void connectivityBroadcastPostsOnlyChanges() {
        // Three identical connectivity broadcasts. Only the first should produce an event.
        for (int i = 0; i < 3; i++) {
            monitor.receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // The default network (mobile, connected) is reported once; repeats of it are not.
        assertEquals(Collections.singletonList(Type.ConnectivityStatuts), sink.types);
        assertEquals(ConnectivityStatus.Type.CELLULAR, sink.events.get(0).connectivityStatus.type);
        // The monitor keeps the last reported type as the enum's swigValue int, not as the enum
        // itself.
        assertEquals(ConnectivityStatus.Type.CELLULAR.swigValue(), monitor.connectivityType);
    }

    @Test
    public void trimMemoryMapsToWarningOrFocusLoss() {
        // TRIM_MEMORY_MODERATE is expected to become a LOW memory warning.
        monitor.callbacks.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertEquals(Collections.singletonList(Type.MemoryWarning), sink.types);
        assertEquals(MemoryWarning.LOW, sink.events.get(0).memoryWarning);

        // Resuming an activity posts a focus-gained event, which becomes index 1.
        // TRIM_MEMORY_UI_HIDDEN then posts a focus-lost event at index 2 instead of a memory
        // warning.
        monitor.callbacks.onActivityResumed(null);
        monitor.callbacks.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(Arrays.asList(Type.MemoryWarning, Type.ApplicationFocus, Type.ApplicationFocus), sink.types);
        assertEquals(Boolean.FALSE, sink.events.get(2).applicationFocus);
        assertNull(sink.events.get(2).memoryWarning);
        assertFalse(monitor.callbacks.focused);
    }
}
