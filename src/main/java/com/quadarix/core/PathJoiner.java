/*
 * Appends two strings to the given builder and returns its full contents, including any text it
 * already held.
 */
package com.quadarix.core;

@SuppressWarnings("Convert2Diamond")
public final class PathJoiner {

    public static String join(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }
}
