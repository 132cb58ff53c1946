package com.quadarix.mapbox.internal

import android.app.Activity
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxLifecycleObserver
import com.mapbox.maps.plugin.lifecycle.getLifecycle

internal fun handleOnDestroyed(map: MapView? = null, activity: Activity? = null, action: () -> Unit) {

    // With a null map nothing is registered, so the action never runs.
    map?.getLifecycle()?.registerLifecycleObserver(map, object : com.mapbox.maps.MapboxLifecycleObserver {
        // Only destroy triggers the action; other lifecycle events are ignored.
        override fun onDestroy() = action()
        override fun onLowMemory() = Unit
        override fun onStart() = Unit
        override fun onStop() = Unit
    })
}
