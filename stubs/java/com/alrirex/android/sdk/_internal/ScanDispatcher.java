// Stand-in for the positioning SDK's scan dispatcher; keeps the batches it delivers and the retries asked for.
package com.alrirex.android.sdk._internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ScanDispatcher {
    public final Context context;
    public final int id;
    public final Handler handler;
    public final List<ScanEntry> pendingEntries = new ArrayList<>();
    public long reportInterval;
    public final List<List<ScanEntry>> delivered = new ArrayList<>();
    public final List<Long> retries = new ArrayList<>();

    public ScanDispatcher(Context context, int id, Looper looper) {
        this.context = context;
        this.id = id;
        this.handler = new Handler(looper);
    }

    public void deliver() {
        delivered.add(new ArrayList<>(pendingEntries));
        pendingEntries.clear();
    }

    public void scheduleRetry(long delayMillis) {
        retries.add(delayMillis);
    }
}
