package com.quadarix.core;

/**
 * Draws the user's position on the map provider.
 */
public interface MPIPositionPresenter {
    /**
     * Sets the position, its visibility and the marker opacity in one call.
     */
    void update(MPPositionResultInterface position, boolean visible, float opacity);
    void updateDisplayRule(MPDisplayRule displayRule);
    void setVisible(boolean visible);
    boolean isVisible();
    void setMarkerOpacity(float opacity);
    void destroy();
}
