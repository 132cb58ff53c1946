/*
 * Display properties of one map feature, filled by Gson from a properties object or built from a
 * LocationDto. Fields the JSON leaves out keep their initializers, such as iconOpacity 1, sortKey
 * 0 and empty iconId, or the zero or false default of their type. Getters return the stored
 * values, apart from has3DModel, which always returns false.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MPViewPropertyData {

    @SerializedName("displayRuleName")
    String displayRuleName;

    @SerializedName("imageURL")
    String imageUrl;

    @SerializedName("locationType")
    String locationType;

    @SerializedName("type")
    String type;

    @SerializedName("model2DImageId")
    String model2DImageId;

    /**
     * Primitive sizes read as 0 when the JSON omits them.
     */
    @SerializedName("model2DHeightMeters")
    double model2DHeightMeters;

    @SerializedName("model2DWidthMeters")
    double model2DWidthMeters;

    @SerializedName("model2DScale")
    double model2DScale;

    @SerializedName("model3DUri")
    String model3DUri;

    @SerializedName("model3DScale")
    private List<Float> model3DScale;

    @SerializedName("model3DRotation")
    List<Float> model3DRotation;


    @SerializedName("model3DId")
    String model3DId;

    @SerializedName("fillColor")
    String fillColor;

    /**
     * With no initializer, a missing fill opacity reads as 0, whereas a missing iconOpacity reads
     * as 1.
     */
    @SerializedName("fillOpacity")
    double fillOpacity;

    @SerializedName("strokeColor")
    String strokeColor;

    @SerializedName("strokeOpacity")
    double strokeOpacity;

    /**
     * Visibility flags default to false; isVisible returns this one.
     */
    @SerializedName("markerVisibility")
    boolean markerVisibility = false;

    @SerializedName("labelTextColor")
    protected String labelColor;

    /**
     * Kept as text; the LocationDto constructor stores the shared halo flag here as "true" or
     * "false".
     */
    @SerializedName("labelShowHalo")
    protected String showHalo;

    /**
     * Reads 0 when the JSON omits it; the LocationDto constructor seeds it from
     * MPViewModel.sLabelTextSize, 12 unless that has been changed.
     */
    @SerializedName("labelTextSize")
    protected int labelTextSize;

    @SerializedName("name")
    String name;

    /**
     * Boxed, so getSortKey returns an Integer; the initializer makes it 0 on both construction
     * paths.
     */
    @SerializedName("sortKey")
    Integer sortKey = 0;

    @SerializedName("labelMaxWidth")
    int labelMaxWidth;

    @SerializedName("polygonVisibility")
    boolean polygonVisibility = false;

    @SerializedName("strokeWidth")
    double strokeWidth;

    @SerializedName("wallColor")
    String wallColor;

    @SerializedName("wallHeight")
    double wallHeight;

    @SerializedName("extrusionColor")
    String extrusionColor;

    @SerializedName("extrusionHeight")
    double extrusionHeight;

    @SerializedName("label")
    String label;

    @SerializedName("formattedLabel")
    String formattedLabel;

    @SerializedName("labelAnchor")
    String labelAnchor;

    /**
     * An empty string rather than null when no icon id is given.
     */
    @SerializedName("iconId")
    String iconId = "";

    @SerializedName("iconOpacity")
    double iconOpacity = 1;

    @SerializedName("model2DBearing")
    double model2DBearing = 0;

    @SerializedName("model2DVisibility")
    boolean model2DVisibility = false;

    @SerializedName("wallGeometry")
    MPGeometry wallGeometry;

    @SerializedName("extrusionGeometry")
    MPGeometry extrusionGeometry;

    /**
     * Marks the start and end markers of a route leg (MPDirectionsRenderer.ROUTE_START_TAG, ROUTE_END_TAG)
     */
    @SerializedName("tag")
    String tag;

    /**
     * Has no initializer, so it stays null until assigned; getBadgeWidth returns it unchanged.
     */
    Integer badgeWidth;

    /**
     * Feature-kind flags returned by hasPolygon, hasMarker and has2DModel; all start false.
     */
    boolean polygon;
    boolean marker;
    boolean model2D = false;

    /**
     * Used by Gson so that the field initializers above apply to fields the JSON leaves out.
     */
    private MPViewPropertyData() {
    }

    /**
     * Copies only the image URL, location type, type and name from the location; other styling
     * keeps its initializer or zero default.
     */
    MPViewPropertyData(LocationDto location) {
        imageUrl = location.imageUrl;
        locationType = location.locationType;
        type = location.type;
        name = location.name;

        // Label styling is copied from MPViewModel's static fields at construction, so later
        // changes to those statics do not reach this instance.
        labelColor = MPViewModel.sLabelColor;
        showHalo = String.valueOf(MPViewModel.sShowHalo);
        labelTextSize = MPViewModel.sLabelTextSize;
    }

    public Integer getBadgeWidth() {
        return badgeWidth;
    }

    public String getDisplayRuleName() {
        return displayRuleName;
    }

    public String getExtrusionColor() {
        return extrusionColor;
    }

    public MPGeometry getExtrusionGeometry() {
        return extrusionGeometry;
    }

    public double getExtrusionHeight() {
        return extrusionHeight;
    }

    public String getFillColor() {
        return fillColor;
    }

    public double getFillOpacity() {
        return fillOpacity;
    }

    public String getFormattedLabel() {
        return formattedLabel;
    }

    public String getIconId() {
        return iconId;
    }

    public double getIconOpacity() {
        return iconOpacity;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLabel() {
        return label;
    }

    public int getLabelMaxWidth() {
        return labelMaxWidth;
    }

    public String getLocationType() {
        return locationType;
    }

    public double getModel2DBearing() {
        return model2DBearing;
    }

    public double getModel2DHeightMeters() {
        return model2DHeightMeters;
    }

    public String getModel2DImageId() {
        return model2DImageId;
    }

    public double getModel2DWidthMeters() {
        return model2DWidthMeters;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns false whatever model3DUri or model3DId hold.
     */
    public boolean has3DModel() {
        return false;
    }

    /**
     * Returns the 2D model scale.
     */
    public double getScale() {
        return model2DScale;
    }

    public Integer getSortKey() {
        return sortKey;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public double getStrokeOpacity() {
        return strokeOpacity;
    }

    public double getStrokeWidth() {
        return strokeWidth;
    }

    public String getType() {
        return type;
    }

    public String getWallColor() {
        return wallColor;
    }

    public MPGeometry getWallGeometry() {
        return wallGeometry;
    }

    public double getWallHeight() {
        return wallHeight;
    }

    public boolean has2DModel() {
        return model2D;
    }

    public boolean hasMarker() {
        return marker;
    }

    public boolean hasPolygon() {
        return polygon;
    }

    public boolean isModel2DVisibility() {
        return model2DVisibility;
    }

    public boolean isPolygonVisible() {
        return polygonVisibility;
    }

    /**
     * Reports markerVisibility only; polygon and 2D model visibility have their own getters.
     */
    public boolean isVisible() {
        return markerVisibility;
    }
}
