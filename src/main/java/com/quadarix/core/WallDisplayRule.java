/*
 * Wall styling read from JSON: visibility, colour, height and a zoom range. Each field is boxed,
 * so a missing field stays null. defaultStyle supplies a rule with every field set. The nested
 * builder layers rules: it is seeded from one rule through its copy constructor, other rules are
 * merged on top, and build produces a new rule. In a merge, each non-null field overrides the
 * earlier value and each null field leaves it alone.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

class WallDisplayRule {

    @SerializedName("visible")
    private Boolean visible;

    @SerializedName("color")
    private String color;

    @SerializedName("height")
    private Float height;

    @SerializedName("zoomFrom")
    private Float zoomFrom;

    @SerializedName("zoomTo")
    private Float zoomTo;

    /**
     * Leaves every field null. Gson can use it when reading JSON, and defaultStyle fills it in
     * afterwards.
     */
    WallDisplayRule() {
    }

    /**
     * Fully filled rule: visible, height 2 and zoom 16 to 99.
     */
    static WallDisplayRule defaultStyle() {

        WallDisplayRule result = new WallDisplayRule();

        result.visible = true;
        result.color = "#707a89";
        result.height = 2f;
        result.zoomFrom = 16f;
        result.zoomTo = 99f;

        return result;
    }

    String getColor() {

        return color;
    }

    Float getHeight() {

        return height;
    }

    Float getZoomFrom() {

        return zoomFrom;
    }

    Float getZoomTo() {

        return zoomTo;
    }

    Boolean getVisible() {

        return visible;
    }

    WallDisplayRule(Boolean visible, String color, Float height, Float zoomFrom, Float zoomTo) {

        this.visible = visible;
        this.color = color;
        this.height = height;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
    }

    static class WallDisplayRuleBuilder {

        private Boolean visible;
        private String color;
        private Float height;
        private Float zoomFrom;
        private Float zoomTo;

        WallDisplayRuleBuilder() {
        }

        /**
         * Overrides only the fields that are non-null in the given rule. Example: seeded with
         * defaultStyle and merged with a rule that sets only color, the builder keeps visible
         * true, height 2 and zoom 16 to 99, and takes the new colour.
         */
        public WallDisplayRuleBuilder merge(WallDisplayRule rule) {

            if (rule.visible != null) {

                this.visible = rule.visible;
            }
            if (rule.color != null) {

                this.color = rule.color;
            }
            if (rule.height != null) {

                this.height = rule.height;
            }
            if (rule.zoomFrom != null) {

                this.zoomFrom = rule.zoomFrom;
            }
            if (rule.zoomTo != null) {

                this.zoomTo = rule.zoomTo;
            }

            return this;
        }

        WallDisplayRuleBuilder setZoomFrom(float zoomFrom) {

            this.zoomFrom = zoomFrom;
            return this;
        }

        WallDisplayRuleBuilder setZoomTo(float zoomTo) {

            this.zoomTo = zoomTo;
            return this;
        }

        /**
         * Copies all five fields, nulls included, so a later merge fills only what the rules it
         * merges supply.
         */
        WallDisplayRuleBuilder(WallDisplayRule orig) {

            this.visible = orig.getVisible();
            this.color = orig.getColor();
            this.height = orig.getHeight();
            this.zoomFrom = orig.getZoomFrom();
            this.zoomTo = orig.getZoomTo();
        }

        WallDisplayRuleBuilder setVisible(boolean visible) {

            this.visible = visible;
            return this;
        }

        WallDisplayRuleBuilder setColor(String color) {

            this.color = color;
            return this;
        }

        WallDisplayRuleBuilder setHeight(float height) {

            this.height = height;
            return this;
        }

        /**
         * Fields that neither the seed nor any merge or setter provided stay null in the built
         * rule.
         */
        WallDisplayRule build() {

            return new WallDisplayRule(visible, color, height, zoomFrom, zoomTo);
        }
    }
}
