// Stands in for the Mapbox Maps SDK interface com.mapbox.maps.plugin.delegates.listeners.OnStyleImageUnusedListener.
package com.mapbox.maps.plugin.delegates.listeners;

import com.mapbox.maps.extension.observable.eventdata.StyleImageUnusedEventData;

public interface OnStyleImageUnusedListener {
    void onStyleImageUnused(StyleImageUnusedEventData eventData);
}
