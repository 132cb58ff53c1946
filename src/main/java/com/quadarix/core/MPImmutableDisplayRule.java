/*
 * Holds map display settings: visibility, zoom ranges, icon, label and five nested groups
 * (polygon, walls, extrusion, 2D model and 3D model). An instance is filled either by Gson through
 * the no-argument constructor or by Builder.build through the full constructor. Both paths start
 * each group as a fresh default instance, and ensureDefaults restores any group that parsing set
 * to null. The Builder can start empty or copy an existing rule, overlay other rules' non-null
 * values with mergeFrom, and then build a new rule. The group getters read through the nested
 * objects and return null only when a group itself is null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Represents an immutable display rules object, which is instantiated via
 * the {@link Builder}.
 *
 */
class MPImmutableDisplayRule implements IDisplayRule {
    private String ruleId; //NOSONAR

    @SerializedName("markerElevation")
    private Float markerElevation; //NOSONAR

    @SerializedName("visible")
    private Boolean visible; //NOSONAR

    @SerializedName("iconVisible")
    private Boolean iconVisible; //NOSONAR

    @SerializedName("zoomFrom")
    private Float zoomFrom; //NOSONAR

    @SerializedName("zoomTo")
    private Float zoomTo; //NOSONAR

    @SerializedName("icon")
    private String icon; //NOSONAR

    @SerializedName("imageSize")
    private MPIconSize imageSize; //NOSONAR

    @SerializedName("imageScale")
    private Float imageScale; //NOSONAR

    @SerializedName("labelVisible")
    private Boolean labelVisible; //NOSONAR

    @SerializedName("label")
    private String label; //NOSONAR

    @SerializedName("labelZoomFrom")
    private Float labelZoomFrom; //NOSONAR

    @SerializedName("labelZoomTo")
    private Float labelZoomTo; //NOSONAR

    @SerializedName("labelMaxWidth")
    private Integer labelMaxWidth; //NOSONAR

    /**
     * Nested groups start as fresh instances so the null-guarded getters have an object to read.
     * The full constructor keeps this default whenever it is given a null group.
     */
    @SerializedName("polygon")
    private PolygonDisplayRule polygon = new PolygonDisplayRule();  //NOSONAR

    @SerializedName("walls")
    private WallDisplayRule walls = new WallDisplayRule();  //NOSONAR

    @SerializedName("extrusion")
    private PointStyle extrusion = new PointStyle(); //NOSONAR

    @SerializedName("model3D")
    private ModelMarkerSettings model3D = new ModelMarkerSettings(); //NOSONAR

    @SerializedName("model2D")
    private ModelSettings model2D = new ModelSettings(); //NOSONAR

    /**
     * Default constructor, for GSON.
     */
    MPImmutableDisplayRule() {
        // Each instance made this way gets its own random id.
        ruleId = UUID.randomUUID().toString();
    }


    /**
     * Puts an empty object back into any nested group that is null, for example after parsing JSON
     * that contains "walls": null. Running it after deserialization means the group getters and
     * the Builder's copy constructor find all five groups present.
     */
    void ensureDefaults() {
        if (polygon == null)
            polygon = new PolygonDisplayRule();

        if (walls == null)
            walls = new WallDisplayRule();

        if (extrusion == null)
            extrusion = new PointStyle();

        if (model3D == null)
            model3D = new ModelMarkerSettings();

        if (model2D == null)
            model2D = new ModelSettings();
    }

    /**
     * The group getters hand back the held instance itself, not a copy. The Builder's copy
     * constructor seeds its nested builders from them.
     */
    PointStyle getExtrusion() {
        return extrusion;
    }

    ModelSettings getModel2D() {
        return model2D;
    }

    ModelMarkerSettings getModel3D() {
        return model3D;
    }

    String getRuleId() {
        return ruleId;
    }

    PolygonDisplayRule getPolygon() {
        return polygon;
    }

    WallDisplayRule getWalls() {
        return walls;
    }


    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public String getExtrusionColor() {
        // The delegating getters return null only when the group itself is null, which
        // construction prevents. Otherwise they pass through whatever the group holds, possibly
        // null.
        return extrusion != null ? extrusion.getColor() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getExtrusionHeight() {
        return extrusion != null ? extrusion.getHeight() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getExtrusionZoomFrom() {
        return extrusion != null ? extrusion.getZoomFrom() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getExtrusionZoomTo() {
        return extrusion != null ? extrusion.getZoomTo() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public MPIconSize getIconSize() {
        // Reads the field stored under the JSON key imageSize; the Builder holds the same value as
        // iconSize.
        return imageSize;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public String getIconUrl() {
        return icon;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public String getLabel() {
        return label;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Integer getLabelMaxWidth() {
        return labelMaxWidth;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getLabelZoomFrom() {
        return labelZoomFrom;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getLabelZoomTo() {
        return labelZoomTo;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Double getModel2DBearing() {
        return model2D != null ? model2D.getBearing() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Double getModel2DHeightMeters() {
        return model2D != null ? model2D.getHeightMeters() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public String getModel2DModel() {
        return model2D != null ? model2D.getModel() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Double getModel2DWidthMeters() {
        return model2D != null ? model2D.getWidthMeters() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getModel2DZoomFrom() {
        return model2D != null ? model2D.getZoomFrom() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getModel2DZoomTo() {
        return model2D != null ? model2D.getZoomTo() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public String getPolygonFillColor() {
        return polygon != null ? polygon.getFillColor() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getPolygonFillOpacity() {
        return polygon != null ? polygon.getFillOpacity() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public String getPolygonStrokeColor() {
        return polygon != null ? polygon.getStrokeColor() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getPolygonStrokeOpacity() {
        return polygon != null ? polygon.getStrokeOpacity() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getPolygonStrokeWidth() {
        return polygon != null ? polygon.getStrokeWidth() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getPolygonZoomFrom() {
        return polygon != null ? polygon.getZoomFrom() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getPolygonZoomTo() {
        return polygon != null ? polygon.getZoomTo() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public String getWallColor() {
        return walls != null ? walls.getColor() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getWallHeight() {
        return walls != null ? walls.getHeight() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getWallZoomFrom() {
        return walls != null ? walls.getZoomFrom() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getWallZoomTo() {
        return walls != null ? walls.getZoomTo() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getZoomFrom() {
        return zoomFrom;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Float getZoomTo() {
        return zoomTo;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Boolean isExtrusionVisible() {
        return this.extrusion != null ? this.extrusion.getVisible() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Boolean isIconVisible() {
        return iconVisible;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Boolean isLabelVisible() {
        return labelVisible;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Boolean isModel2DVisible() {
        return model2D != null ? model2D.isVisible() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Boolean isPolygonVisible() {
        return this.polygon != null ? this.polygon.isVisible() : null;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Boolean isVisible() {
        return visible;
    }

    /**
     * {@inheritDoc IDisplayRule}
     */
    @Override
    public Boolean isWallVisible() {
        return this.walls != null ? this.walls.getVisible() : null;
    }


    /**
     * Used by Builder.build. Scalars are stored as given, including null, while a null group
     * argument keeps the instance created by the field initializer, so a built rule always has all
     * five groups.
     */
    MPImmutableDisplayRule(String ruleId,
                           Boolean visible,
                           Boolean iconVisible,
                           Float zoomFrom,
                           Float zoomTo,
                           String icon,
                           MPIconSize imageSize,
                           Boolean labelVisible,
                           String label,
                           Float labelZoomFrom,
                           Float labelZoomTo,
                           Integer labelMaxWidth,
                           PolygonDisplayRule polygon,
                           WallDisplayRule walls,
                           PointStyle extrusion,
                           ModelMarkerSettings model3D,
                           ModelSettings model2D) {
        this.ruleId = ruleId;
        this.visible = visible;
        this.iconVisible = iconVisible;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
        this.icon = icon;
        this.imageSize = imageSize;
        this.labelVisible = labelVisible;
        this.label = label;
        this.labelZoomFrom = labelZoomFrom;
        this.labelZoomTo = labelZoomTo;
        this.labelMaxWidth = labelMaxWidth;
        if (polygon != null) { this.polygon = polygon; }
        if (walls != null) { this.walls = walls; }
        if (extrusion != null) { this.extrusion = extrusion; }
        if (model3D != null) { this.model3D = model3D; }
        if (model2D != null) { this.model2D = model2D; }
    }



    /**
     * Always returns true without checking any field, so any combination of values, even all null,
     * counts as valid.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Collects scalar values and nested-group builders, and each build call creates a new rule.
     * The builder keeps its state, so build can be called again after more setters or merges.
     */
    public static class Builder  {
        /**
         * Fixed when the builder is created; every rule built from it carries this id.
         */
        private final String ruleId;

        /**
         * A null value means unset: build passes it through unchanged, and the matching getter on
         * the rule then returns null.
         */
        private Boolean visible;
        private Boolean iconVisible;
        private Float zoomFrom;
        private Float zoomTo;
        private String icon;
        private MPIconSize iconSize;
        private Boolean labelVisible;
        private String label;
        private Float labelZoomFrom;
        private Float labelZoomTo;
        private Integer labelMaxWidth;

        /**
         * These stay null until a copy, a setter or a merge creates them. build turns a null
         * builder into a null argument, which the rule's constructor replaces with a default
         * group.
         */
        private PolygonDisplayRule.PolygonDisplayRuleBuilder polygonBuilder;
        private WallDisplayRule.WallDisplayRuleBuilder wallBuilder;
        private PointStyle.Builder extrusionBuilder;
        private ModelMarkerSettings.ModelMarkerSettingsBuilder model3DBuilder;
        private ModelSettings.ModelSettingsBuilder model2DBuilder;

        /**
         * Package-private; generates a random id for rules created without one.
         */
        Builder() {
            this(UUID.randomUUID().toString());
        }

        public Builder(String ruleId) {
            this.ruleId = ruleId;
        }

        /**
         * Copies every scalar and seeds a builder for each non-null group from displayRule. It
         * uses the given ruleId rather than displayRule's own, so the result is a modified copy
         * under that id.
         */
        public Builder(String ruleId, MPImmutableDisplayRule displayRule) {
            this(ruleId);
            this.visible = displayRule.isVisible();
            this.iconVisible = displayRule.isIconVisible();
            this.zoomFrom = displayRule.getZoomFrom();
            this.zoomTo = displayRule.getZoomTo();
            this.icon = displayRule.getIconUrl();
            this.iconSize = displayRule.getIconSize();
            this.labelVisible = displayRule.isLabelVisible();
            this.label = displayRule.getLabel();
            this.labelZoomFrom = displayRule.getLabelZoomFrom();
            this.labelZoomTo = displayRule.getLabelZoomTo();
            this.labelMaxWidth = displayRule.getLabelMaxWidth();

            // These checks only matter for a rule whose group was set to null, such as parsed
            // input that has not gone through ensureDefaults; a built rule always has all groups.
            if (displayRule.getPolygon() != null) {
                this.polygonBuilder = new PolygonDisplayRule.PolygonDisplayRuleBuilder(displayRule.getPolygon());
            }

            if (displayRule.getWalls() != null) {
                this.wallBuilder = new WallDisplayRule.WallDisplayRuleBuilder(displayRule.getWalls());
            }

            if (displayRule.getExtrusion() != null) {
                this.extrusionBuilder = new PointStyle.Builder(displayRule.getExtrusion());
            }

            if (displayRule.getModel3D() != null) {
                this.model3DBuilder = new ModelMarkerSettings.ModelMarkerSettingsBuilder(displayRule.getModel3D());
            }

            if (displayRule.getModel2D() != null) {
                this.model2DBuilder = new ModelSettings.ModelSettingsBuilder(displayRule.getModel2D());
            }
        }

        /**
         * Overlays other onto this builder: each non-null scalar in other replaces the current
         * value, and a null leaves the current value alone. Example: current visible=true,
         * zoomFrom=16 merged with other visible=false, zoomFrom=null gives visible=false,
         * zoomFrom=16. Across successive merges, the last non-null value wins.
         */
        Builder mergeFrom(MPImmutableDisplayRule other) {
            if (other.visible != null) { this.visible = other.visible; }
            if (other.iconVisible != null) { this.iconVisible = other.iconVisible; }
            if (other.zoomFrom != null) { this.zoomFrom = other.zoomFrom; }
            if (other.zoomTo != null) { this.zoomTo = other.zoomTo; }
            if (other.icon != null) { this.icon = other.icon; }
            // The rule's imageSize maps onto the builder's iconSize.
            if (other.imageSize != null) { this.iconSize = other.imageSize; }
            if (other.labelVisible != null) { this.labelVisible = other.labelVisible; }
            if (other.label != null) { this.label = other.label; }
            if (other.labelZoomFrom != null) { this.labelZoomFrom = other.labelZoomFrom; }
            if (other.labelZoomTo != null) { this.labelZoomTo = other.labelZoomTo; }
            if (other.labelMaxWidth != null) { this.labelMaxWidth = other.labelMaxWidth; }


            // A missing nested builder is started empty before merging, so after any merge all
            // five group builders exist and build passes none of them as null.
            if (polygonBuilder == null) {
                polygonBuilder = new PolygonDisplayRule.PolygonDisplayRuleBuilder();
            }

            // Reads other's fields directly instead of through its getters. How the group's own
            // values combine is left to that group's builder.
            polygonBuilder.mergeFrom(other.polygon);

            if (wallBuilder == null) {
                wallBuilder = new WallDisplayRule.WallDisplayRuleBuilder();
            }

            wallBuilder.merge(other.walls);

            if (extrusionBuilder == null) {
                extrusionBuilder = new PointStyle.Builder();
            }

            extrusionBuilder.merge(other.extrusion);

            if (model3DBuilder == null) {
                model3DBuilder = new ModelMarkerSettings.ModelMarkerSettingsBuilder();
            }

            model3DBuilder.mergeFrom(other.model3D);

            if (model2DBuilder == null) {
                model2DBuilder = new ModelSettings.ModelSettingsBuilder();
            }

            model2DBuilder.mergeFrom(other.model2D);

            return this;
        }

        /**
         * Each nested builder that is present produces a fresh group. Absent ones become null and
         * fall back to the constructor's defaults.
         */
        public MPImmutableDisplayRule build() {
            return new MPImmutableDisplayRule(ruleId,
                                              visible,
                                              iconVisible,
                                              zoomFrom,
                                              zoomTo,
                                              icon,
                                              iconSize,
                                              labelVisible,
                                              label,
                                              labelZoomFrom,
                                              labelZoomTo,
                                              labelMaxWidth,
                                              polygonBuilder != null ? polygonBuilder.build() : null,
                                              wallBuilder != null ? wallBuilder.build() : null,
                                              extrusionBuilder != null ? extrusionBuilder.build() : null,
                                              model3DBuilder != null ? model3DBuilder.build() : null,
                                              model2DBuilder != null ? model2DBuilder.build() : null);
        }

        /**
         * Group setters replace the whole nested builder, so anything merged into the previous
         * builder is lost. A later mergeFrom overlays its values onto the replacement.
         */
        public Builder setExtrusionDisplayRule(PointStyle extrusionSettings) {
            extrusionBuilder = new PointStyle.Builder(extrusionSettings);
            return this;
        }

        public Builder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        /**
         * The arguments go to MPIconSize in height, width order; swapping them at a call site
         * swaps the stored dimensions.
         */
        public Builder setIconSize(int maxHeight, int maxWidth) {
            iconSize = new MPIconSize(maxHeight, maxWidth);
            return this;
        }

        /**
         * The primitive parameters box into nullable fields. Once a value is set, neither the
         * setters nor mergeFrom can reset it to null; only a value that is never set reaches build
         * as null.
         */
        public Builder setIconVisible(boolean iconVisible) {
            this.iconVisible = iconVisible;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLabelMaxWidth(int maxWidth) {
            this.labelMaxWidth = maxWidth;
            return this;
        }

        public Builder setLabelVisible(boolean visible) {
            this.labelVisible = visible;
            return this;
        }

        public Builder setLabelZoomFrom(float zoomFrom) {
            this.labelZoomFrom = zoomFrom;
            return this;
        }

        public Builder setLabelZoomTo(float zoomTo) {
            this.labelZoomTo = zoomTo;
            return this;
        }

        public Builder setModel2DDisplayRule(ModelSettings model2DSettings) {
            model2DBuilder = new ModelSettings.ModelSettingsBuilder(model2DSettings);
            return this;
        }

        public Builder setPolygonDisplayRule(PolygonDisplayRule polygonSettings) {
            polygonBuilder = new PolygonDisplayRule.PolygonDisplayRuleBuilder(polygonSettings);
            return this;
        }

        /**
         * Package-private; takes a ready MPIconSize, which may be null, whereas setIconSize always
         * creates a new one.
         */
        Builder setIconSizeObject(MPIconSize iconSize) {
            this.iconSize = iconSize;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setWallDisplayRule(WallDisplayRule wallSettings) {
            wallBuilder = new WallDisplayRule.WallDisplayRuleBuilder(wallSettings);
            return this;
        }

        public Builder setZoomFrom(float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        public Builder setZoomTo(float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        /**
         * Only this group setter is package-private; the other four group setters are public.
         */
        Builder setModel3DDisplayRule(ModelMarkerSettings model3DSettings) {
            model3DBuilder = new ModelMarkerSettings.ModelMarkerSettingsBuilder(model3DSettings);
            return this;
        }
    }
}
