// Stand-in for the positioning SDK's holder of the engine.
package com.alrirex.android.sdk._internal;

public class FrameSourceHolder {
    public ArEngine engine;
}
