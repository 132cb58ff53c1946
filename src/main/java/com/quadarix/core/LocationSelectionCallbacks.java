package com.quadarix.core;

/**
 * Marker interface.
 */
interface LocationSelectionCallbacks {
}
