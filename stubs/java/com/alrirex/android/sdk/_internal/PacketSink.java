// Stand-in for the positioning SDK's packet sink.
package com.alrirex.android.sdk._internal;

public class PacketSink {
}
