/*
 * Tests whether a UUID string holds only zero digits and dashes.
 */
package com.alrirex.android.sdk._internal;

public class UuidUtils {

    /**
     * True for the all-zero UUID.
     */
    public static boolean isNullUuid(String uuid) {
        for (int i = 0; i < uuid.length(); i++) {
            char c = uuid.charAt(i);
            // Dashes may stand anywhere, so "00-0" also counts.
            if (c != '0' && c != '-') {
                return false;
            }
        }
        return true;
    }
}
