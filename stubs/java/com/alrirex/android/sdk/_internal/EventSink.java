// Stand-in for the positioning engine's event sink; keeps every posted event.
package com.alrirex.android.sdk._internal;

import com.alrirex.android.sdk._internal.nativesdk.EventUnion;
import com.alrirex.android.sdk._internal.nativesdk.Type;

import java.util.ArrayList;
import java.util.List;

public class EventSink {
    public final List<Type> types = new ArrayList<>();
    public final List<EventUnion> events = new ArrayList<>();

    public void postEvent(Type type, EventUnion event) {
        types.add(type);
        events.add(event);
    }
}
