/*
 * Destroys the given view state, and does nothing when it is null.
 */
package com.quadarix.googlemaps.internal

internal suspend fun destroyViewState(viewState: ViewState?) {
    viewState?.destroy()
}
