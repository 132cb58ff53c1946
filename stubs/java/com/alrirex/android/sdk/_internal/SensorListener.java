// Stand-in for the positioning SDK's sensor listener.
package com.alrirex.android.sdk._internal;

public interface SensorListener {
}
