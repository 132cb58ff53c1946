/*
 * Turns device and app state into EventUnion events, each tagged with a Type and posted to an
 * EventSink. The inner SystemEventReceiver handles broadcasts by writing the monitor's shared
 * state fields, then either posting directly or calling a report method. The Wi‑Fi, BLE,
 * connectivity and battery paths compare against the last stored values, post only on a change and
 * then store the new values; location posts on every call. updateProviderStates must run before
 * reportLocationStatus, which reads the provider flags it sets. AppStateCallbacks turns memory
 * trims and activity resumes into memory and focus events, and two static helpers post doze and
 * lifecycle events to a given sink.
 */
package com.alrirex.android.sdk._internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import com.alrirex.android.sdk._internal.nativesdk.ApplicationLifecycle;
import com.alrirex.android.sdk._internal.nativesdk.BLEStatus;
import com.alrirex.android.sdk._internal.nativesdk.BatteryStatus;
import com.alrirex.android.sdk._internal.nativesdk.ConnectivityStatus;
import com.alrirex.android.sdk._internal.nativesdk.EventUnion;
import com.alrirex.android.sdk._internal.nativesdk.MemoryWarning;
import com.alrirex.android.sdk._internal.nativesdk.PlatformLocationStatus;
import com.alrirex.android.sdk._internal.nativesdk.Type;
import com.alrirex.android.sdk._internal.nativesdk.WifiStatus;

import java.util.Objects;

/**
 * Listens to application lifecycle events and system state changes,
 * conveys them to the native layer.
 */
public class SystemStateMonitor {

    /**
     * Destination of every event built here and in the nested types; the constructor rejects a
     * null sink before it touches the application.
     */
    public final EventSink eventSink;
    /**
     * Built with the same sink; it keeps its own focus flag, apart from this monitor's fields.
     */
    public final AppStateCallbacks callbacks;
    public final Application application;
    public final ConnectivityManager connectivityManager;
    public final WifiManager wifiManager;

    /**
     * Stays null below API 28, so the receiver checks both the platform version and null before
     * using it.
     */
    public final WifiRttManager rttManager;

    public final LocationManager locationManager;

    /**
     * Read once from ApplicationInfo; it decides whether Wi‑Fi status also needs fine location and
     * is passed to the Bluetooth permission check.
     */
    public final int targetSdk;
    /**
     * As an inner class it reads and writes the fields below and calls the report methods
     * directly.
     */
    public final SystemEventReceiver receiver = new SystemEventReceiver();

    /**
     * Null until the first screen on or off broadcast is handled.
     */
    public Boolean screenOn;

    // State of Wifi
    public boolean wifiEnabled = false;
    /**
     * Starts true, so Wi‑Fi is not reported as NOT_ENABLED until a Wi‑Fi broadcast has refreshed
     * it from isWifiEnabledOrScanning.
     */
    public boolean wifiScanAllowed = true;
    /**
     * Changed only by RTT state broadcasts on API 28 and up.
     */
    public boolean rttAvailable = false;
    public boolean airplaneMode = false;

    // State of Location
    public boolean networkEnabled = false;
    /**
     * Written only by updateProviderStates; fusedEnabled stays false below API 31.
     */
    public boolean fusedEnabled = false;
    public boolean gpsEnabled = false;

    /**
     * Percentage and plug value last seen by the battery branch, stored whether or not an event
     * was posted; -1 until the first battery broadcast.
     */
    public int batteryLevel = -1;
    public int batteryPlugged = -1;
    /**
     * Type value last compared in the connectivity branch; -1 until the first connectivity
     * broadcast.
     */
    public int connectivityType = -1;
    /**
     * Refreshed on each connectivity broadcast and not read elsewhere in this class.
     */
    public NetworkInfo activeNetworkInfo;
    public boolean connected = false;

    // Last known state that has been reported to the native layer.
    // The reasons start from an invalid value so that the first
    // status event is always delivered.

    public int wifiReason = -1;
    /**
     * Together with wifiReason and wifiThrottled, these are the values last seen by
     * reportWifiStatus; a difference in any one of the three causes a post.
     */
    public boolean lastRttAvailable = false;
    public boolean wifiThrottled = true;

    /**
     * Swig value of the last BLE reason, compared by reportBleStatus.
     */
    public int bleReason = -1;

    /**
     * Only fetches services and reads the target SDK; it registers nothing and posts no event, so
     * the state fields keep their defaults until broadcasts or report calls arrive.
     */
    public SystemStateMonitor(EventSink eventSink, Application application) {
        Objects.requireNonNull(eventSink, "SDK Engine not initialised yet");

        this.application = application;
        Context context = application.getApplicationContext();
        this.eventSink = eventSink;

        this.callbacks = new AppStateCallbacks(eventSink);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT >= 28) {
            this.rttManager = (WifiRttManager) context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        } else {
            this.rttManager = null;
        }

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        ApplicationInfo ai = context.getApplicationInfo();
        this.targetSdk = ai.targetSdkVersion;
    }

    /**
     * Must run before reportLocationStatus, which reads these flags instead of asking
     * LocationManager; the receiver calls the two in that order. The fused provider constant
     * exists only from API 31, hence the guard.
     */
    public final void updateProviderStates() {
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (Build.VERSION.SDK_INT >= 31) {
            fusedEnabled = locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER);
        }
    }

    /**
     * @return Whether Wifi scan throttling is in effect.
     */
    public final boolean isWifiThrottled() {
        // The source depends on platform level: below 28 throttling counts as off, 28 is always
        // on, 29 reads the global setting and treats a missing one as on, and 30 and up asks
        // WifiManager.
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 28) {
            if (apiLevel == 28) {
                return true;
            }
            if (apiLevel == 29) {
                try {
                    // A nonzero setting value means throttling is on.
                    return Settings.Global.getInt(
                            application.getContentResolver(), "wifi_scan_throttle_enabled") != 0;
                } catch (Settings.SettingNotFoundException ignore) {
                    return true;
                }
            }
            if (apiLevel >= 30) {
                return wifiManager.isScanThrottleEnabled();
            }
            LogHolder.logger.warn("IACore", "Could not determine Wifi throttling status", new Object[0]);
            return true;
        }
        return false;
    }

    public final void reportBleStatus() {
        // Checks run in order: BLE hardware feature, Bluetooth permission for the target SDK,
        // adapter enabled. The first check that fails sets the reason. Only when all pass is the
        // status marked available, with reason UNKNOWN.
        EventUnion event = new EventUnion();
        BLEStatus bleStatus = new BLEStatus();
        Context context = application.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bleStatus.setReason(BLEStatus.Reason.NOT_SUPPORTED);
        } else if (!PermissionUtils.hasBluetoothPermission(context, this.targetSdk)) {
            bleStatus.setReason(BLEStatus.Reason.UNAUTHORIZED);
        } else if (!PermissionUtils.isBluetoothEnabled()) {
            bleStatus.setReason(BLEStatus.Reason.NOT_ENABLED);
        } else {
            bleStatus.setReason(BLEStatus.Reason.UNKNOWN);
            bleStatus.setAvailable(true);
        }

        // Only a change of reason posts; availability is not compared on its own.
        if (bleReason != bleStatus.getReason().swigValue()) {
            event.setBleStatus(bleStatus);
            eventSink.postEvent(Type.BLEStatus, event);
        }

        // Stored even when nothing was posted, so the next call compares against the current
        // state.
        bleReason = bleStatus.getReason().swigValue();
    }

    public final void reportLocationStatus() {
        // Builds one status per provider. Each is checked in order: hardware feature, permission,
        // then the enabled flag from updateProviderStates. Unlike the Wi‑Fi and BLE reports, it
        // keeps no last state and posts on every call.
        EventUnion event = new EventUnion();
        PlatformLocationStatus locationStatus = new PlatformLocationStatus();
        PlatformLocationStatus.Status networkStatus = new PlatformLocationStatus.Status();
        PlatformLocationStatus.Status gpsStatus = new PlatformLocationStatus.Status();
        PlatformLocationStatus.Status fusedStatus = new PlatformLocationStatus.Status();
        Context context = application.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        // GPS
        if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            gpsStatus.setReason(PlatformLocationStatus.Status.Reason.NOT_SUPPORTED);
        } else if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            gpsStatus.setReason(PlatformLocationStatus.Status.Reason.UNAUTHORIZED);
        } else if (!gpsEnabled) {
            gpsStatus.setReason(PlatformLocationStatus.Status.Reason.NOT_ENABLED);
        } else {
            gpsStatus.setAvailable(true);
        }

        // Network
        if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
            networkStatus.setReason(PlatformLocationStatus.Status.Reason.NOT_SUPPORTED);
        } else if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            networkStatus.setReason(PlatformLocationStatus.Status.Reason.UNAUTHORIZED);
        } else if (!networkEnabled) {
            networkStatus.setReason(PlatformLocationStatus.Status.Reason.NOT_ENABLED);
        } else {
            networkStatus.setAvailable(true);
        }

        // Fused
        if (Build.VERSION.SDK_INT < 31 || !pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            fusedStatus.setReason(PlatformLocationStatus.Status.Reason.NOT_SUPPORTED);
        } else if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Fused accepts either fine or coarse permission, unlike GPS and network, which each
            // need one particular permission.
            if (!fusedEnabled) {
                fusedStatus.setReason(PlatformLocationStatus.Status.Reason.NOT_ENABLED);
            } else {
                fusedStatus.setAvailable(true);
            }
        } else {
            fusedStatus.setReason(PlatformLocationStatus.Status.Reason.UNAUTHORIZED);
        }
        locationStatus.setGpsStatus(gpsStatus);
        locationStatus.setNetworkStatus(networkStatus);
        locationStatus.setFusedStatus(fusedStatus);
        // Overall availability is set when GPS or network is available; fused does not count.
        // Otherwise the flag keeps its default.
        if (gpsStatus.getAvailable() || networkStatus.getAvailable()) {
            locationStatus.setAvailable(true);
        }
        event.setPlatformLocationStatus(locationStatus);
        eventSink.postEvent(Type.PlatformLocationStatus, event);
    }

    public final void reportWifiStatus() {
        // Reason chain: no Wi‑Fi feature, then missing permission, then Wi‑Fi off with scanning
        // unavailable; otherwise the status is available with reason UNKNOWN. RTT availability and
        // throttling are attached whatever the reason.
        EventUnion event = new EventUnion();
        WifiStatus status = new WifiStatus();
        Context context = application.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            status.setReason(WifiStatus.Reason.NOT_SUPPORTED);
        } else if (!(PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                (targetSdk < Build.VERSION_CODES.Q ||
                        PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)))) {
            // Reached when coarse location is missing, or when the app targets Q (29) or later and
            // lacks fine location. For example, targetSdk 28 with only coarse passes this check.
            status.setReason(WifiStatus.Reason.UNAUTHORIZED);
        } else if (!wifiEnabled && !wifiScanAllowed) {
            // Both flags must be false. wifiScanAllowed comes from isWifiEnabledOrScanning, which
            // is true when Wi‑Fi is enabled or scan-always is available.
            status.setReason(WifiStatus.Reason.NOT_ENABLED);
        } else {
            status.setReason(WifiStatus.Reason.UNKNOWN);
            status.setAvailable(true);
        }

        status.setRttAvailable(rttAvailable);

        // Queried on every call rather than cached, so a throttling change is picked up whenever a
        // Wi‑Fi or RTT broadcast triggers this report.
        boolean currentWifiThrottled = isWifiThrottled();
        status.setThrottled(currentWifiThrottled);

        // Only report if status actually changed.
        if (wifiReason != status.getReason().swigValue()
                || lastRttAvailable != rttAvailable
                || wifiThrottled != currentWifiThrottled) {
            event.setWifiStatus(status);
            eventSink.postEvent(Type.WifiStatus, event);
        }
        // All three are stored after the comparison, whether or not an event was posted.
        wifiReason = status.getReason().swigValue();
        lastRttAvailable = rttAvailable;
        wifiThrottled = currentWifiThrottled;
    }

    /**
     * Static, so it works without a monitor instance; below API 23 it posts nothing.
     */
    public static void reportDozeMode(EventSink eventSink, Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            EventUnion event = new EventUnion();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            event.setDozeMode(pm.isDeviceIdleMode());
            eventSink.postEvent(Type.DozeMode, event);
        }
    }

    /**
     * Maps an integer trigger to a lifecycle event. Triggers 1 and 2 post nothing. Triggers 3 and
     * 6 always post foreground and background. Triggers 4 and 5 post foreground and background
     * only when focused is true.
     */
    public static void reportAppLifecycle(
        final EventSink eventSink,
        final int trigger,
        final boolean focused) {
        EventUnion event = new EventUnion();
        if (trigger == 0) {
            throw new NullPointerException();
        }
        switch (trigger) {
            case 1:
            case 2:
                return;
            case 3:
                event.setApplicationLifecycle(ApplicationLifecycle.ENTER_FOREGROUND);
                break;
            case 4:
                if (!focused) {
                    return;
                }
                event.setApplicationLifecycle(ApplicationLifecycle.ENTER_FOREGROUND);
                break;
            case 5:
                if (!focused) {
                    return;
                }
                event.setApplicationLifecycle(ApplicationLifecycle.ENTER_BACKGROUND);
                break;
            case 6:
                event.setApplicationLifecycle(ApplicationLifecycle.ENTER_BACKGROUND);
                break;
            default:
                break;
        }
        eventSink.postEvent(Type.ApplicationLifecycle, event);
    }

    /**
     * Turns memory-trim levels and activity resumes into MemoryWarning and ApplicationFocus
     * events. The focused flag keeps focus-gained events from repeating: it is cleared when the UI
     * is hidden and set again on the next activity resume.
     */
    public static class AppStateCallbacks
            implements ComponentCallbacks2,
                    Application.ActivityLifecycleCallbacks,
                    ApplicationState.ApplicationStateListener {

        public final EventSink eventSink;
        public boolean focused;

        public AppStateCallbacks(EventSink eventSink) {
            this.eventSink = eventSink;
            // State 4 counts as focused
            this.focused = ApplicationState.getState() == 4;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public void onLowMemory() {

        }

        @Override
        public void onTrimMemory(int level) {
            // Running levels and background-process levels map onto the same three warnings; for
            // example, TRIM_MEMORY_RUNNING_LOW and TRIM_MEMORY_MODERATE both give LOW.
            EventUnion event = new EventUnion();
            switch (level) {
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                    event.setMemoryWarning(MemoryWarning.MODERATE);
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                    event.setMemoryWarning(MemoryWarning.LOW);
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                    event.setMemoryWarning(MemoryWarning.CRITICAL);
                    break;
                // A hidden UI is treated as focus loss, not memory pressure: it posts
                // ApplicationFocus false and returns before any MemoryWarning is sent. This post
                // happens every time, while the focus gain in onActivityResumed is guarded.
                case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: {
                    // Going background
                    EventUnion focusEvent = new EventUnion();
                    focusEvent.setApplicationFocus(false);
                    eventSink.postEvent(Type.ApplicationFocus, focusEvent);
                    focused = false;
                    return;
                }
                case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                    event.setMemoryWarning(MemoryWarning.MODERATE);
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                    event.setMemoryWarning(MemoryWarning.LOW);
                    break;
                case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                    event.setMemoryWarning(MemoryWarning.CRITICAL);
                    break;
            }
            eventSink.postEvent(Type.MemoryWarning, event);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Any resumed activity counts, but only the first resume after focus was lost posts.
            if (!focused) {
                EventUnion event = new EventUnion();
                event.setApplicationFocus(true);
                eventSink.postEvent(Type.ApplicationFocus, event);
                focused = true;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Each action is compared against every branch in turn. An intent carries one action, so it
     * matches at most one branch, which updates the shared fields and posts or reports as that
     * branch requires.
     */
    public class SystemEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Posted on every broadcast, without comparing to the previous value.
            if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                airplaneMode = intent.getBooleanExtra("state", false);
                EventUnion airplaneEvent = new EventUnion();
                airplaneEvent.setAirplaneMode(airplaneMode);
                eventSink.postEvent(Type.AirplaneMode, airplaneEvent);
            }

            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // DISABLING and ENABLING count as their end states; UNKNOWN, or a missing extra,
                // leaves wifiEnabled unchanged. This branch only updates fields; the Wi‑Fi report
                // runs on RTT or network-state broadcasts.
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiEnabled = false;
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiEnabled = true;
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        break;
                }
                wifiScanAllowed = MacAddressUtils.isWifiEnabledOrScanning(wifiManager);
            }

            if (Build.VERSION.SDK_INT >= 28 &&
                    intent.getAction().equals(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED)) {
                rttAvailable = rttManager != null && rttManager.isAvailable();
                // RTT availability is one of the three values reportWifiStatus compares, so a
                // change in it alone is enough to post.
                reportWifiStatus();
            }

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Refreshes the scan flag before reporting, because the NOT_ENABLED check in the
                // report reads it.
                wifiScanAllowed = MacAddressUtils.isWifiEnabledOrScanning(wifiManager);
                reportWifiStatus();
            }

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                // With no active network, currentlyConnected stays false and the status keeps its
                // default type.
                EventUnion event = new EventUnion();
                ConnectivityStatus connectivityStatus = new ConnectivityStatus();
                NetworkInfo active = connectivityManager.getActiveNetworkInfo();
                boolean currentlyConnected = false;
                if (active != null) {
                    currentlyConnected = active.isConnected();
                    connectivityStatus.setConnected(currentlyConnected);
                    // Anything other than Wi‑Fi or mobile, such as ethernet, maps to OTHER.
                    if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                        connectivityStatus.setType(ConnectivityStatus.Type.WIFI);
                    } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                        connectivityStatus.setType(ConnectivityStatus.Type.CELLULAR);
                    } else {
                        connectivityStatus.setType(ConnectivityStatus.Type.OTHER);
                    }
                }
                // Report only on changes
                if (connectivityType != connectivityStatus.getType().swigValue()
                        || connected != currentlyConnected) {
                    event.setConnectivityStatus(connectivityStatus);
                    eventSink.postEvent(Type.ConnectivityStatuts, event);
                }
                // Stored from the status itself, so the type matches what was compared, whether
                // or not it was posted.
                connectivityType = connectivityStatus.getType().swigValue();
                connected = currentlyConnected;
            }

            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                updateProviderStates();
                reportLocationStatus();
            }

            // Any Bluetooth state change, on or off, ends in reportBleStatus, which posts only
            // when the reason changed.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) {
                    application.getApplicationContext();
                    PermissionUtils.isBluetoothEnabled();
                }
                reportBleStatus();
            }

            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing plug extra leaves Integer.MAX_VALUE, which the state mapping below
                // reports as UNKNOWN.
                int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, Integer.MAX_VALUE);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Scales the level to a percentage. For example, level 45 with scale 50 gives 0.9
                // * 100 = 90, and level 1 with scale 3 gives 33.33, rounded to 33.
                int percentage = Math.round((float) level / scale * 100.0f);

                // Posts when either the percentage or the plug value differs from the stored pair;
                // both are stored afterwards in any case.
                if (batteryLevel != percentage || batteryPlugged != status) {
                    EventUnion event = new EventUnion();
                    BatteryStatus batteryStatus = new BatteryStatus();
                    batteryStatus.setPercentage(percentage);
                    if (status == 0) {
                        // Running on battery
                        batteryStatus.setState(BatteryStatus.State.UNPLUGGED);
                    } else if (status < Integer.MAX_VALUE) {
                        // Plugged into some power source
                        batteryStatus.setState(BatteryStatus.State.PLUGGED);
                    } else {
                        batteryStatus.setState(BatteryStatus.State.UNKNOWN);
                    }
                    event.setBatteryStatus(batteryStatus);
                    eventSink.postEvent(Type.BatteryStatus, event);
                }
                batteryLevel = percentage;
                batteryPlugged = status;
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Screen on and off events post on every broadcast, with no change check.
                screenOn = true;
                EventUnion event = new EventUnion();
                event.setScreenStatus(true);
                eventSink.postEvent(Type.ScreenStatus, event);
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                EventUnion event = new EventUnion();
                event.setScreenStatus(false);
                eventSink.postEvent(Type.ScreenStatus, event);
            }

            if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                EventUnion event = new EventUnion();
                // Power-save state is read from PowerManager, not from the intent, and posted
                // every time.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                event.setPowerSaveMode(pm.isPowerSaveMode());
                eventSink.postEvent(Type.PowerSaveMode, event);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                // Delegates to the static helper, which repeats the API 23 check.
                reportDozeMode(eventSink, context);
            }
        }
    }
}
