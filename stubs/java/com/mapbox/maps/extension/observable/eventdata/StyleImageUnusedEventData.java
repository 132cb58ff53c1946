// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.observable.eventdata.StyleImageUnusedEventData.
package com.mapbox.maps.extension.observable.eventdata;

public final class StyleImageUnusedEventData {
    private final String id;

    public StyleImageUnusedEventData(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
