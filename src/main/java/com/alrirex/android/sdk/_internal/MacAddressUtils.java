package com.alrirex.android.sdk._internal;

import android.net.wifi.WifiManager;

import java.util.regex.Pattern;

public class MacAddressUtils {

    public static final Pattern MAC_SEPARATOR = Pattern.compile("[:-]");

    /**
     * @param hexMacAddress A MAC address with colons or dashes, or just a
     *                      12-digit hex representation of the MAC address.
     * @return Long value of the MAC address or -1 if it does not have 12 hex digits.
     */
    public static long parseMacAddress(String hexMacAddress) {
        // Twelve characters are parsed as plain hex; a non-hex character throws
        // NumberFormatException instead of returning -1.
        if (hexMacAddress.length() == 12) {
            return Long.parseLong(hexMacAddress, 16);
        } else if (hexMacAddress.length() == 17) {
            // Mac Address: separator-delimited 48 bits
            // Ex."00:25:9c:cf:1c:ad"
            char[] mc = hexMacAddress.toCharArray();
            StringBuilder result = new StringBuilder(12);
            result.append(mc[0]).append(mc[1]);
            result.append(mc[3]).append(mc[4]);
            result.append(mc[6]).append(mc[7]);
            result.append(mc[9]).append(mc[10]);
            result.append(mc[12]).append(mc[13]);
            result.append(mc[15]).append(mc[16]);
            return Long.parseLong(result.toString(), 16);
        } else {
            // Other lengths fall back to removing colons and dashes, which handles mixed or
            // partial separators.
            String hexBssid = MAC_SEPARATOR.matcher(hexMacAddress).replaceAll("");
            if (hexBssid.length() == 12) {
                return Long.parseLong(hexBssid, 16);
            }
        }
        // Error
        return -1;
    }

    public static boolean isWifiEnabledOrScanning(WifiManager wifiManager) {
        if (wifiManager == null) {
            // The Wifi service may be unavailable
            return false;
        }
        // Scan-always mode lets the device scan for Wifi even with Wifi switched off.
        return wifiManager.isWifiEnabled() || wifiManager.isScanAlwaysAvailable();
    }
}
