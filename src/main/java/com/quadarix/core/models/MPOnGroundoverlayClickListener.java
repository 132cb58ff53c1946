/*
 * Callback with the location id of a clicked ground overlay.
 */
package com.quadarix.core.models;

public interface MPOnGroundoverlayClickListener {
    void onOverlayClicked(String locationId);
}
