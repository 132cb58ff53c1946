// Stands in for the Mapbox Maps SDK class com.mapbox.maps.plugin.scalebar.ScaleBarPlugin.
package com.mapbox.maps.plugin.scalebar;

/** Keeps whether the scale bar is shown. */
public class ScaleBarPlugin {
    private boolean enabled = true;

    public boolean getEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
