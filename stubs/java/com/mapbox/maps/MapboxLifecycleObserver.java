// Stands in for the Mapbox Maps SDK interface com.mapbox.maps.MapboxLifecycleObserver.
package com.mapbox.maps;

public interface MapboxLifecycleObserver {
    void onStart();

    void onStop();

    void onDestroy();

    void onLowMemory();
}
