/*
 * Handle for a tile layer that a map provider has added.
 */
package com.quadarix.core.models;

public interface MPITileOverlay {
    void clearTileCache();
    boolean isVisible();
    void remove();
    void setVisible(boolean visible);
}
