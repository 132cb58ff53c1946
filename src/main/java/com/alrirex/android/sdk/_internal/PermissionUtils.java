/*
 * Checks at runtime whether the app holds given permissions and whether Bluetooth is switched on;
 * the Bluetooth permission check picks what to test from the OS level and the target SDK passed
 * in.
 */
package com.alrirex.android.sdk._internal;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android 12, for apps targeting it, scanning needs BLUETOOTH_SCAN; before that BLUETOOTH
     * and BLUETOOTH_ADMIN.
     */
    public static boolean hasBluetoothPermission(Context context, int targetSdk) {
        // Both must be at least Android 12: with SDK_INT 31 and targetSdk 30 the legacy pair is
        // tested instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdk >= Build.VERSION_CODES.S) {
            return hasPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        }
        return hasPermission(context, Manifest.permission.BLUETOOTH)
                && hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, which counts as disabled.
        return adapter != null && adapter.isEnabled();
    }
}
