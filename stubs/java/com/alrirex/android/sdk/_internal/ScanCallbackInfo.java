// Stand-in for the positioning SDK's scan callback info.
package com.alrirex.android.sdk._internal;

public class ScanCallbackInfo {
}
