package com.alrirex.android.sdk._internal;

public final class x2 {

    public static StringBuilder a(String s) {
        return new StringBuilder(s);
    }
}
