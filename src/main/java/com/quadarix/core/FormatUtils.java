/*
 * Small static formatting and query helpers; the coordinate formatters use Locale.ROOT, so the
 * decimal separator is a dot, with eight fractional digits.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Locale;

class FormatUtils
{

    static int sequence;

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isNullOrEmpty(Collection<?> c)
    {
        return (c == null || c.isEmpty());
    }

    static String generateHexId() {
        long id = System.nanoTime();
        // Nanosecond timestamp as upper-case hex, zero-padded to 24 digits, e.g. 255 gives 22
        // zeros then FF.
        return String.format("%024X", id);
    }

    @NonNull
    public static String formatCoordinate(final double coordinate)
    {
        return String.format(Locale.ROOT, "%.8f", coordinate);
    }

    @NonNull
    public static String formatLatLng(final double latitude, final double longitude)
    {
        return String.format(Locale.ROOT, "%.8f,%.8f", latitude, longitude);
    }

    @NonNull
    public static String formatLatLngLevel(final double latitude, final double longitude, final int zLevel)
    {
        // E.g. (55.1, 12.2, 3) gives "55.10000000,12.20000000,3".
        return String.format(Locale.ROOT, "%.8f,%.8f,%d", latitude, longitude, zLevel);
    }

    static boolean isTablet(Context context) {
        // True for the large and xlarge screen size classes.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @NonNull
    static String formatColor(int color) {
        // Alpha is masked off, e.g. 0xFF112233 gives "#112233".
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
