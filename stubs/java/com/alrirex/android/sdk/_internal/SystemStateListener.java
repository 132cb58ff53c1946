// Stand-in for the positioning SDK's system state listener; keeps its parts.
package com.alrirex.android.sdk._internal;

import android.content.Context;
import android.os.Looper;

public class SystemStateListener {
    public final Context context;
    public final Looper looper;

    public SystemStateListener(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
    }
}
