/*
 * Wraps a string in a new mutable StringBuilder seeded with its characters.
 */
package com.alrirex.android.sdk._internal;

public final class Strings {

    public static StringBuilder newStringBuilder(String s) {
        return new StringBuilder(s);
    }
}
