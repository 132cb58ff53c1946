package com.quadarix.core;

/**
 * IDisplayRule is used for controlling appearance of an MPMapLocation when it is shown inside a Map Fragment.
 * Note that a DisplayRule does not describe how a Location is shown in Search or Directions lists.
 */
public interface IDisplayRule {
    /**
     * Every getter below returns a boxed value or object, so null means the property is not set on
     * this rule.
     */
    boolean isValid();

    /**
     * Controls visibility of a Location
     * @return true for visible Locations, false for hidden Locations, null if the value is not set
     */
    Boolean isVisible();

    String getLabel();
    /**
     * Zoom pairs such as getZoomFrom and getZoomTo bound a zoom range; each can be null
     * independently of the other.
     */
    Float getZoomFrom();
    Float getZoomTo();
    String getIconUrl();
    Boolean isIconVisible();
    String getPolygonFillColor();
    Float getPolygonFillOpacity();
    String getPolygonStrokeColor();
    Float getPolygonStrokeOpacity();
    Float getPolygonStrokeWidth();
    Float getPolygonZoomTo();
    Float getPolygonZoomFrom();
    Boolean isPolygonVisible();
    MPIconSize getIconSize();
    Float getLabelZoomFrom();
    Float getLabelZoomTo();
    Boolean isLabelVisible();
    Integer getLabelMaxWidth();
    Float getWallHeight();
    Float getWallZoomFrom();
    Float getWallZoomTo();
    String getWallColor();
    Float getExtrusionHeight();
    String getExtrusionColor();
    Float getExtrusionZoomFrom();
    Float getExtrusionZoomTo();
    Boolean isWallVisible();
    Boolean isExtrusionVisible();

    String getModel2DModel();
    Double getModel2DBearing();
    Double getModel2DHeightMeters();
    Double getModel2DWidthMeters();
    Float getModel2DZoomFrom();
    Float getModel2DZoomTo();
    Boolean isModel2DVisible();
}
