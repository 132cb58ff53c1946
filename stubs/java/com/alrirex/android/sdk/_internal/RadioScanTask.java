// Stand-in for the positioning engine's radio scan task; keeps the radio batch for the engine, whose native core is not here.
package com.alrirex.android.sdk._internal;

import com.alrirex.android.sdk._internal.nativesdk.RadioNode;

public class RadioScanTask implements Runnable {
    public final ArEngine engine;
    public final RadioNode radioNode;

    public RadioScanTask(ArEngine engine, RadioNode radioNode) {
        this.engine = engine;
        this.radioNode = radioNode;
    }

    @Override
    public void run() {
    }
}
