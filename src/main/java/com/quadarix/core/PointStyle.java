/*
 * Describes how a point is drawn: visibility, color, height and a zoom range, read from JSON by
 * Gson through the serialized field names. Every field is boxed, so null means unset. defaults
 * supplies a complete style, and the nested Builder combines styles by starting from one and
 * merging others whose non-null fields override it.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Point style definitions.
 * <p>
 * Holds information about how a point should look like.
 */
@SuppressWarnings("CanBeFinal")
class PointStyle {

    /**
     * Gson leaves a field null when its key is absent from the JSON, and merge relies on that to
     * skip the field.
     */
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
     * Gson can create instances through this no-argument constructor before it fills the fields.
     */
    PointStyle() {
    }

    /**
     * Fills all five fields, so a Builder started from this style and merged with partial styles
     * builds a style with no nulls.
     */
    static PointStyle defaults() {
        PointStyle pointStyle = new PointStyle();
        pointStyle.visible = true;
        pointStyle.color = "#aeb9cb";
        pointStyle.height = 2.25F;
        pointStyle.zoomFrom = 16.0F;
        pointStyle.zoomTo = 99.0F;
        return pointStyle;
    }

    /**
     * Get the color of the point geometry
     *
     * @return color html of the point geometry
     */
    String getColor() {
        return color;
    }

    /**
     * Get the height of the point geometry
     *
     * @return height
     */
    Float getHeight() {
        return height;
    }

    Float getZoomFrom() {
        return zoomFrom;
    }

    Float getZoomTo() {
        return zoomTo;
    }

    /**
     * Get the visibility of the point geometry
     *
     * @return true if the geometry should be rendered on map
     */
    Boolean getVisible() {
        return visible;
    }

    PointStyle(Boolean visible, String color, Float height, Float zoomFrom, Float zoomTo) {
        this.visible = visible;
        this.color = color;
        this.height = height;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
    }

    /**
     * Builder to create {@link PointStyle} instances.
     */
    static class Builder {
        private Boolean visible;
        private String color;
        private Float height;
        private Float zoomFrom;
        private Float zoomTo;

        Builder() {
        }

        /**
         * Later merges win: starting from defaults and merging a style that has only color
         * "#ff0000" yields that color, with height 2.25 and zoom 16 to 99 kept. A null other
         * throws NullPointerException.
         */
        public Builder merge(PointStyle other) {
            if (other.visible != null) visible = other.visible;
            if (other.color != null) color = other.color;
            if (other.height != null) height = other.height;
            if (other.zoomFrom != null) zoomFrom = other.zoomFrom;
            if (other.zoomTo != null) zoomTo = other.zoomTo;
            return this;
        }

        Builder setZoomFrom(float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        Builder setZoomTo(float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        /**
         * Copies every field from an existing style, nulls included.
         */
        Builder(PointStyle style) {
            this.visible = style.getVisible();
            this.color = style.getColor();
            this.height = style.getHeight();
            this.zoomFrom = style.getZoomFrom();
            this.zoomTo = style.getZoomTo();
        }

        Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        Builder setColor(String color) {
            this.color = color;
            return this;
        }

        Builder setHeight(float height) {
            this.height = height;
            return this;
        }

        /**
         * Fields that were never set or merged stay null in the result.
         */
        PointStyle build() {
            return new PointStyle(visible, color, height, zoomFrom, zoomTo);
        }

    }
}
