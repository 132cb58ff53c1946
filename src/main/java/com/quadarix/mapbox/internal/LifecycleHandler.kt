package com.quadarix.mapbox.internal

import android.app.Activity
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxLifecycleObserver
import com.mapbox.maps.plugin.lifecycle.getLifecycle

internal fun MapView.handleOnDestroyed(activity: Activity? = null, action: () -> Unit) {

    // Without a lifecycle plugin nothing is registered, so the action never runs.
    getLifecycle()?.registerLifecycleObserver(this, object : com.mapbox.maps.MapboxLifecycleObserver {
        // Only destroy triggers the action; other lifecycle events are ignored.
        override fun onDestroy() = action()
        override fun onLowMemory() = Unit
        override fun onStart() = Unit
        override fun onStop() = Unit
    })
}
