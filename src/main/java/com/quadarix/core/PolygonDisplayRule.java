/*
 * Describes a polygon's visibility, zoom range, stroke and fill, read from JSON under the shown
 * field names. All fields are boxed, so an absent value stays null. The builder can start empty or
 * from a copy of a rule, and it can overlay another rule so that only that rule's non-null fields
 * replace current ones. build passes every field through unchanged, nulls included.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

class PolygonDisplayRule {

    /**
     * A null field means unset, which mergeFrom treats as "keep the builder's value".
     */
    @SerializedName("visible")
    private Boolean visible;
    @SerializedName("zoomFrom")
    private Float zoomFrom;
    @SerializedName("zoomTo")
    private Float zoomTo;

    //STROKE
    @SerializedName("strokeWidth")
    private Float strokeWidth;
    @SerializedName("strokeColor")
    private String strokeColor;
    @SerializedName("strokeOpacity")
    private Float strokeOpacity;

    //FILL
    @SerializedName("fillColor")
    private String fillColor;
    @SerializedName("fillOpacity")
    private Float fillOpacity;

    /**
     * The default polygon is hidden and spans zoom 18 to 99, with a 2-wide opaque stroke and a 20%
     * opaque fill of the same colour.
     */
    static PolygonDisplayRule createDefault() {
        PolygonDisplayRule defaultRule = new PolygonDisplayRule();
        defaultRule.visible = false;
        defaultRule.zoomFrom = 18.f;
        defaultRule.zoomTo = 99.f;
        defaultRule.strokeWidth = 2.f;
        defaultRule.strokeColor = "#3071D9";
        defaultRule.strokeOpacity = 1.0f;
        defaultRule.fillColor = "#3071D9";
        defaultRule.fillOpacity = 0.2f;
        return defaultRule;
    }

    String getFillColor() {
        return fillColor;
    }

    Float getFillOpacity() {
        return fillOpacity;
    }

    String getStrokeColor() {
        return strokeColor;
    }

    Float getStrokeOpacity() {
        return strokeOpacity;
    }

    Float getStrokeWidth() {
        return strokeWidth;
    }

    Float getZoomFrom() {
        return zoomFrom;
    }

    Float getZoomTo() {
        return zoomTo;
    }

    /**
     * Returns null when visibility was never set.
     */
    Boolean isVisible() {
        return visible;
    }

    static class PolygonDisplayRuleBuilder {

        private Boolean visible;
        private Float zoomFrom;
        private Float zoomTo;
        private Float strokeWidth;
        private String strokeColor;
        private Float strokeOpacity;
        private String fillColor;
        private Float fillOpacity;

        /**
         * Overlays other onto this builder, where only non-null fields overwrite. For example, a
         * builder with stroke colour "#43AAA0" merged with a rule whose stroke colour is null and
         * fill colour is "#FFFFFF" keeps its stroke and takes the fill. other must not be null.
         */
        public PolygonDisplayRuleBuilder mergeFrom(PolygonDisplayRule other) {
            if (other.visible != null) {
                this.visible = other.visible;
            }
            if (other.zoomFrom != null) {
                this.zoomFrom = other.zoomFrom;
            }
            if (other.zoomTo != null) {
                this.zoomTo = other.zoomTo;
            }
            if (other.strokeWidth != null) {
                this.strokeWidth = other.strokeWidth;
            }
            if (other.strokeColor != null) {
                this.strokeColor = other.strokeColor;
            }
            if (other.strokeOpacity != null) {
                this.strokeOpacity = other.strokeOpacity;
            }
            if (other.fillColor != null) {
                this.fillColor = other.fillColor;
            }
            if (other.fillOpacity != null) {
                this.fillOpacity = other.fillOpacity;
            }
            return this;
        }

        PolygonDisplayRuleBuilder() {
        }

        /**
         * Copies each field of the given rule, nulls included, so build returns an equal rule
         * until a setter or mergeFrom changes it.
         */
        PolygonDisplayRuleBuilder(PolygonDisplayRule builder) {
            this.visible = builder.isVisible();
            this.zoomFrom = builder.getZoomFrom();
            this.zoomTo = builder.getZoomTo();
            this.strokeWidth = builder.getStrokeWidth();
            this.strokeColor = builder.getStrokeColor();
            this.strokeOpacity = builder.getStrokeOpacity();
            this.fillColor = builder.getFillColor();
            this.fillOpacity = builder.getFillOpacity();
        }

        PolygonDisplayRuleBuilder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        /**
         * Setters take primitives and so never store null.
         */
        PolygonDisplayRuleBuilder setFillOpacity(float fillOpacity) {
            this.fillOpacity = fillOpacity;
            return this;
        }

        PolygonDisplayRuleBuilder setFillColor(String fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        PolygonDisplayRuleBuilder setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        PolygonDisplayRuleBuilder setZoomFrom(float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        PolygonDisplayRuleBuilder setZoomTo(float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        PolygonDisplayRuleBuilder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        PolygonDisplayRuleBuilder setStrokeOpacity(float strokeOpacity) {
            this.strokeOpacity = strokeOpacity;
            return this;
        }

        /**
         * No defaults are applied: any field that was never set stays null in the result.
         */
        PolygonDisplayRule build() {
            return new PolygonDisplayRule(
                    this.visible,
                    this.zoomFrom,
                    this.zoomTo,
                    this.strokeWidth,
                    this.strokeColor,
                    this.strokeOpacity,
                    this.fillColor,
                    this.fillOpacity);

        }
    }

    /**
     * Leaves every field null; createDefault fills them in afterwards.
     */
    PolygonDisplayRule() {
    }

    PolygonDisplayRule(
            Boolean visible,
            Float zoomFrom,
            Float zoomTo,
            Float strokeWidth,
            String strokeColor,
            Float strokeOpacity,
            String fillColor,
            Float fillOpacity) {
        this.visible = visible;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        this.strokeOpacity = strokeOpacity;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;

    }

}
