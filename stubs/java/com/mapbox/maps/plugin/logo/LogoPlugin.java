// Stands in for the Mapbox Maps SDK class com.mapbox.maps.plugin.logo.LogoPlugin.
package com.mapbox.maps.plugin.logo;

/** Keeps the logo margins, in pixels. */
public class LogoPlugin {
    /**
     * Margins are only stored here, whereas setting one in the SDK also moves the drawn logo.
     */
    private float marginLeft;
    private float marginTop;
    private float marginRight;
    private float marginBottom;

    public float getMarginLeft() { return marginLeft; }

    public void setMarginLeft(float marginLeft) { this.marginLeft = marginLeft; }

    public float getMarginTop() { return marginTop; }

    public void setMarginTop(float marginTop) { this.marginTop = marginTop; }

    public float getMarginRight() { return marginRight; }

    public void setMarginRight(float marginRight) { this.marginRight = marginRight; }

    public float getMarginBottom() { return marginBottom; }

    public void setMarginBottom(float marginBottom) { this.marginBottom = marginBottom; }
}
