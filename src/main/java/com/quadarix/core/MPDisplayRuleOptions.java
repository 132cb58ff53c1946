package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Display Rule Options for creating advanced display rules that are applied to QuadaRix Locations data.
 */
@SuppressWarnings("WeakerAccess,unused")
public class MPDisplayRuleOptions {

    /**
     * All rules share one builder created with an empty id. build() adds sub-rules to it and does
     * not reset them, so later calls see earlier settings.
     */
    private final MPImmutableDisplayRule.Builder ruleBuilder = new MPImmutableDisplayRule.Builder("");
    private PolygonDisplayRule.PolygonDisplayRuleBuilder polygonRule;
    private PointStyle.Builder extrusionRule;
    private ModelSettings.ModelSettingsBuilder model2DRule;
    private WallDisplayRule.WallDisplayRuleBuilder wallRule;
    /// icon set through one of the setIcon overloads
    MPDisplayRule.IconSource iconRule;

    public MPDisplayRuleOptions() { }


    /*
    Some properties are used to initialize a value object that belongs to a sub-element
    (polygon, wall, 2d model, extrusion) of the target location.
    By default this is not initialized.
     */
    private void ensurePolygonRule() {
        if (this.polygonRule == null) {
            this.polygonRule = new PolygonDisplayRule.PolygonDisplayRuleBuilder();
        }
    }

    private void ensureModel2DRule() {
        if (this.model2DRule == null) {
            this.model2DRule = new ModelSettings.ModelSettingsBuilder();
        }
    }

    private void ensureWallRule() {
        if (this.wallRule == null) {
            this.wallRule = new WallDisplayRule.WallDisplayRuleBuilder();
        }
    }

    private void ensureExtrusionRule() {
        if (this.extrusionRule == null) {
            this.extrusionRule = new PointStyle.Builder();
        }
    }

    /**
     * Package-private: callers outside the package get the finished rule from the SDK, not from
     * this method.
     */
    MPImmutableDisplayRule build() {
        if(polygonRule != null) {
            ruleBuilder.setPolygonDisplayRule(polygonRule.build());
        }
        if (wallRule != null) {
            ruleBuilder.setWallDisplayRule(wallRule.build());
        }
        if (extrusionRule != null) {
            ruleBuilder.setExtrusionDisplayRule(extrusionRule.build());
        }
        if (model2DRule != null) {
            ruleBuilder.setModel2DDisplayRule(model2DRule.build());
        }

        return ruleBuilder.build();
    }


    /*
     *  =====================================================================================================
     *                                              API
     *  =====================================================================================================
     */
    public MPDisplayRuleOptions setExtrusionColor(String colorHexCode) {
        ensureExtrusionRule();
        extrusionRule.setColor(colorHexCode);
        return this;
    }

    public MPDisplayRuleOptions setExtrusionHeight(float height) {
        ensureExtrusionRule();
        extrusionRule.setHeight(height);
        return this;
    }

    public MPDisplayRuleOptions setExtrusionVisible(boolean isVisible) {
        ensureExtrusionRule();
        extrusionRule.setVisible(isVisible);
        return this;
    }

    /**
     * Set the zoom level from which the extrusion rule applies.
     *
     * @param zoomFrom is the minimum zoom level of the extrusion.
     */
    public MPDisplayRuleOptions setExtrusionZoomFrom(float zoomFrom) {
        ensureExtrusionRule();
        extrusionRule.setZoomFrom(zoomFrom);
        return this;
    }

    /**
     * Set the zoom level up to which the extrusion rule applies.
     *
     * @param zoomTo is the maximum zoom level of the extrusion.
     */
    public MPDisplayRuleOptions setExtrusionZoomTo(float zoomTo) {
        ensureExtrusionRule();
        extrusionRule.setZoomTo(zoomTo);
        return this;
    }

    /**
     * @param iconUrl is the uri of the icon that will be assigned to all target locations.
     */
    public MPDisplayRuleOptions setIcon(String iconUrl) {
        ruleBuilder.setIcon(iconUrl);
        this.iconRule = new MPDisplayRule.IconSource(iconUrl);
        return this;
    }

    /**
     * Set the location Icon from a drawable resource.
     *
     * @param iconResource is Android R. resource id of a drawable
     */
    public MPDisplayRuleOptions setIcon(int iconResource) {
        // A tint of 0 is passed for "no tint"; the int overload with tint 0 gives the same
        // IconSpec.
        this.iconRule = new MPDisplayRule.IconSource(iconResource, 0);
        return this;
    }

    /**
     * Set the location Icon from a drawable resource.
     *
     * @param iconResource is Android R. resource id of a drawable
     * @param tint is the color to use for tinting the icon
     */
    public MPDisplayRuleOptions setIcon(int iconResource, int tint) {
        this.iconRule = new MPDisplayRule.IconSource(iconResource, tint);
        return this;
    }

    /**
     * Set the location Icon from a drawable resource.
     *
     * @param iconResource is Android R. resource id of a drawable
     * @param tint is tint color in '#RRGGBB' or '#AARRGGBB' format
     * @throws IllegalArgumentException if the tint cannot be parsed
     */
    public MPDisplayRuleOptions setIcon(int iconResource, String tint) {
        // Color.parseColor throws IllegalArgumentException for an unparsable string, before
        // iconRule changes.
        this.iconRule = new MPDisplayRule.IconSource(iconResource, Color.parseColor(tint));
        return this;
    }

    /**
     * Set the location Icon
     * @param bitmap Bitmap map pin image
     */
    public MPDisplayRuleOptions setIcon(Bitmap bitmap) {
        iconRule = new MPDisplayRule.IconSource(bitmap);
        return this;
    }

    /**
     * Set the location Icon
     * @param drawable Drawable image to be set as the location icon
     */
    public MPDisplayRuleOptions setIcon(Drawable drawable) {
        iconRule = new MPDisplayRule.IconSource(drawable,0);
        return this;
    }

    /**
     * Set the location Icon
     * @param drawable Drawable image to be set as the location icon
     * @param tint the color in ARGB format to tint the icon with
     */
    public MPDisplayRuleOptions setIcon(Drawable drawable, int tint) {
        iconRule = new MPDisplayRule.IconSource(drawable, tint);
        return this;
    }

    /**
     * Set the location Icon
     * @param drawable Drawable image to be set as the location icon
     * @param tint the color in '#RRGGBB' or '#AARRGGBB' format to tint the icon with
     * @throws IllegalArgumentException if the tint cannot be parsed
     */
    public MPDisplayRuleOptions setIcon(Drawable drawable, String tint) {
        iconRule = new MPDisplayRule.IconSource(drawable, Color.parseColor(tint));
        return this;
    }

    /**
     * Set the marker icon size.
     *
     * @param width  is the target icon width, value should be in pixels.
     * @param height is the target icon height, value should be in pixels.
     */
    public MPDisplayRuleOptions setIconSize(int width, int height) {
        ruleBuilder.setIconSizeObject(new MPIconSize(width, height));
        return this;
    }


    public MPDisplayRuleOptions setIconVisible(boolean isVisible) {
        ruleBuilder.setIconVisible(isVisible);
        return this;
    }

    /**
     * Set the label of the target locations.
     *
     * @param labelProperty the label
     */
    public MPDisplayRuleOptions setLabel(String labelProperty) {
        ruleBuilder.setLabel(labelProperty);
        return this;
    }

    /**
     * Set the max width of the location label.
     *
     * @param width is max label width, value should be in pixels.
     */
    public MPDisplayRuleOptions setLabelMaxWidth(int width) {
        ruleBuilder.setLabelMaxWidth(width);
        return this;
    }

    /**
     * Show the location label(text that describes the location).
     *
     * @param isVisible is the label visibility.
     */
    public MPDisplayRuleOptions setLabelVisible(boolean isVisible) {
        ruleBuilder.setLabelVisible(isVisible);
        return this;
    }

    /**
     * Set the zoom level from which the label is shown.
     *
     * @param zoomFrom is the minimum zoom level of the label.
     */
    public MPDisplayRuleOptions setLabelZoomFrom(float zoomFrom) {
        ruleBuilder.setLabelZoomFrom(zoomFrom);
        return this;
    }

    /**
     * Set the zoom level up to which the label is shown.
     *
     * @param zoomTo is the maximum zoom level of the label.
     */
    public MPDisplayRuleOptions setLabelZoomTo(float zoomTo) {
        ruleBuilder.setLabelZoomTo(zoomTo);
        return this;
    }

    /**
     * Define the rotation of the 2D model in degrees.
     *
     * @param rotation 2D model rotation in degrees.
     */
    public MPDisplayRuleOptions setModel2DBearing(double rotation) {
        ensureModel2DRule();
        this.model2DRule.setBearing(rotation);
        return this;
    }

    /**
     * Define the height of the 2D model in meters.
     *
     * @param height is the 2D model height in meters.
     */
    public MPDisplayRuleOptions setModel2DHeightMeters(double height) {
        ensureModel2DRule();
        this.model2DRule.setHeightMeters(height);
        return this;
    }

    /**
     * Configure the 2D model to be used in the rendering of the target locations.
     *
     * @param assetName the model.
     */
    public MPDisplayRuleOptions setModel2DModel(String assetName) {
        ensureModel2DRule();
        this.model2DRule.setModel(assetName);
        return this;
    }

    /**
     * Configure the 2D model visibility.
     *
     * @param isVisible is the model visibility.
     */
    public MPDisplayRuleOptions setModel2DVisible(boolean isVisible) {
        ensureModel2DRule();
        this.model2DRule.setVisible(isVisible);
        return this;
    }

    /**
     * Define the width of the 2D model in meters.
     *
     * @param width is the 2D model width in meters.
     */
    public MPDisplayRuleOptions setModel2DWidthMeters(double width) {
        ensureModel2DRule();
        this.model2DRule.setWidthMeters(width);
        return this;
    }

    /**
     * Set the zoom level from which the 2D model is shown.
     *
     * @param zoomFrom is the minimum zoom level of the model.
     */
    public MPDisplayRuleOptions setModel2DZoomFrom(float zoomFrom) {
        ensureModel2DRule();
        this.model2DRule.setZoomFrom(zoomFrom);
        return this;

    }

    /**
     * Set the zoom level up to which the 2D model is shown.
     *
     * @param zoomTo is the maximum zoom level of the model.
     */
    public MPDisplayRuleOptions setModel2DZoomTo(float zoomTo) {
        ensureModel2DRule();
        this.model2DRule.setZoomTo(zoomTo);
        return this;
    }


    /**
     * Define the polygon fill color in HEX format, example: #0000ff.
     *
     * @param fillColorHex is the Hex formatted RGB color string (ie. #0000ff)
     */
    public MPDisplayRuleOptions setPolygonFillColor(String fillColorHex) {
        ensurePolygonRule();
        this.polygonRule.setFillColor(fillColorHex);
        return this;
    }

    /**
     * Define the polygon fill opacity(alpha), where 0.0 is completely transparent and 1.0 is completely opaque
     *
     * @param opacity is fill opacity.
     */
    public MPDisplayRuleOptions setPolygonFillOpacity(float opacity) {
        ensurePolygonRule();
        this.polygonRule.setFillOpacity(opacity);
        return this;
    }

    /**
     * Define the polygon stroke color in HEX format, example: #0000ff.
     *
     * @param strokeColorHex is the Hex formatted RGB color string (ie. #0000ff)
     */
    public MPDisplayRuleOptions setPolygonStrokeColor(String strokeColorHex) {
        ensurePolygonRule();
        this.polygonRule.setStrokeColor(strokeColorHex);
        return this;
    }

    /**
     * Define the polygon stroke opacity(alpha), where 0.0 is completely transparent and 1.0 is completely opaque
     *
     * @param opacity is stroke opacity.
     */
    public MPDisplayRuleOptions setPolygonStrokeOpacity(float opacity) {
        ensurePolygonRule();
        this.polygonRule.setStrokeOpacity(opacity);
        return this;
    }

    /**
     * Define the polygon stroke width.
     *
     * @param width is the width for the polygon stroke
     */
    public MPDisplayRuleOptions setPolygonStrokeWidth(float width) {
        ensurePolygonRule();
        this.polygonRule.setStrokeWidth(width);
        return this;
    }

    /**
     * Set the polygon visibility.
     *
     * @param isVisible is the polygon visibility
     */
    public MPDisplayRuleOptions setPolygonVisible(boolean isVisible) {
        ensurePolygonRule();
        this.polygonRule.setVisible(isVisible);
        return this;
    }

    /**
     * Set the zoom level from which the polygon is shown.
     *
     * @param zoomLevelFrom is the minimum zoom level of the polygon.
     */
    public MPDisplayRuleOptions setPolygonZoomFrom(float zoomLevelFrom) {
        ensurePolygonRule();
        this.polygonRule.setZoomFrom(zoomLevelFrom);
        return this;
    }

    /**
     * Set the zoom level up to which the polygon is shown.
     *
     * @param zoomLevelTo is the maximum zoom level of the polygon.
     */
    public MPDisplayRuleOptions setPolygonZoomTo(float zoomLevelTo) {
        ensurePolygonRule();
        this.polygonRule.setZoomTo(zoomLevelTo);
        return this;
    }


    /**
     * Set target locations initial visibility state.
     *
     * @param visible is the initial visibility.
     */
    public MPDisplayRuleOptions setVisible(boolean visible) {
        this.ruleBuilder.setVisible(visible);
        return this;
    }


    /**
     * Define the wall color in HEX format, example: #0000ff.
     *
     * @param wallColorHex this Hex formatted RGB color string (ie. #0000ff)
     */
    public MPDisplayRuleOptions setWallColor(String wallColorHex) {
        ensureWallRule();
        this.wallRule.setColor(wallColorHex);
        return this;
    }

    /**
     * Set the wall height.
     *
     * @param wallHeight the wall height.
     */
    public MPDisplayRuleOptions setWallHeight(float wallHeight) {
        ensureWallRule();
        this.wallRule.setHeight(wallHeight);
        return this;
    }

    /**
     * Set the wall visibility.
     *
     * @param visible is the wall visibility.
     */
    public MPDisplayRuleOptions setWallVisible(boolean visible) {
        ensureWallRule();
        this.wallRule.setVisible(visible);
        return this;
    }


    /**
     * Set the zoom level from which the wall rule applies.
     *
     * @param zoomFrom - is the minimal zoom level of the wall rule.
     */
    public MPDisplayRuleOptions setWallZoomFrom(float zoomFrom) {
        ensureWallRule();
        this.wallRule.setZoomFrom(zoomFrom);
        return this;
    }

    /**
     * Set the zoom level up to which the wall rule applies.
     *
     * @param zoomTo is the maximal zoom level of the wall rule.
     */
    public MPDisplayRuleOptions setWallZoomTo(float zoomTo) {
        ensureWallRule();
        this.wallRule.setZoomTo(zoomTo);
        return this;
    }

    /**
     * Set the zoom level from which the rule applies.
     *
     * @param zoomLevelFrom is zoom level when the configuration rule will be applied.
     */
    public MPDisplayRuleOptions setZoomFrom(float zoomLevelFrom) {
        this.ruleBuilder.setZoomFrom(zoomLevelFrom);
        return this;
    }

    /**
     * Set the zoom level up to which the rule applies.
     *
     * @param zoomLevelTo is zoom level until the configuration rule will be applied.
     */
    public MPDisplayRuleOptions setZoomTo(float zoomLevelTo) {
        this.ruleBuilder.setZoomTo(zoomLevelTo);
        return this;
    }

    /**
     * The int color is converted with FormatUtils.formatColor, so the int and String overloads
     * write the same field.
     */
    public MPDisplayRuleOptions setExtrusionColor(int color) {
        ensureExtrusionRule();
        this.extrusionRule.setColor(FormatUtils.formatColor(color));
        return this;
    }

    public MPDisplayRuleOptions setPolygonFillColor(int color) {
        ensurePolygonRule();
        this.polygonRule.setFillColor(FormatUtils.formatColor(color));
        return this;
    }

    public MPDisplayRuleOptions setPolygonStrokeColor(int color) {
        ensurePolygonRule();
        this.polygonRule.setStrokeColor(FormatUtils.formatColor(color));
        return this;
    }

    public MPDisplayRuleOptions setWallColor(int color) {
        ensureWallRule();
        this.wallRule.setColor(FormatUtils.formatColor(color));
        return this;
    }
}
