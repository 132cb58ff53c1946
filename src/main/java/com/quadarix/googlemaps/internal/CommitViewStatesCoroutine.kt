/*
 * Merges the new view states into the renderer, then, while holding the lock, flags reset as ready
 * and wakes every hideCondition waiter.
 */
package com.quadarix.googlemaps.internal

import kotlin.concurrent.withLock

internal suspend fun commitViewStates(renderer: MapRenderer, viewStates: Map<String, ViewState>) {
    renderer.viewStates.putAll(viewStates)
    renderer.lock.withLock {
        renderer.resetReady.set(true)
        renderer.hideCondition.signalAll()
    }
}
