/*
 * Holds a map control's visibility, enabled flag, camera padding and info-window-on-click flag
 * behind plain getters and setters. A new state starts enabled, not visible, with zero padding on
 * all four sides, and with info windows shown on click.
 */
package com.quadarix.core;

/**
 * Current state of a MapControl.
 * */
class ControlState
{
    private boolean       visible;
    private boolean       enabled;
    private CameraPadding padding;
    private boolean showInfoWindowOnClick = true;

    ControlState(MapControl mapControl)
    {
        this.enabled = true;
        this.padding = new CameraPadding(0, 0, 0, 0);
    }

    void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    boolean isVisible()
    {
        return visible;
    }

    boolean isEnabled()
    {
        return enabled;
    }

    CameraPadding getPadding()
    {
        return padding;
    }

    void setEnabled(boolean value)
    {
        this.enabled = value;
    }

    /**
     * Stores the given reference as is; a null is accepted and later returned by getPadding.
     */
    void setPadding(CameraPadding padding)
    {
        this.padding = padding;
    }

    boolean isShowInfoWindowOnClick()
    {
        return showInfoWindowOnClick;
    }

    void setShowInfoWindowOnClickedLocation(boolean show)
    {
        this.showInfoWindowOnClick = show;
    }
}
