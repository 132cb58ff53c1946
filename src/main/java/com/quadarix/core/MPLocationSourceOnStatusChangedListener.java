/*
 * Callback receiving a location source's new status along with that source's integer id.
 */
package com.quadarix.core;

public interface MPLocationSourceOnStatusChangedListener {
    void onStatusChanged(MPLocationSourceStatus status, int sourceId);
}
