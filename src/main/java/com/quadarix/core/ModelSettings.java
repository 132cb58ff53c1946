/*
 * Display settings for a 3D model, mapped from JSON by Gson: visibility, zoom range, model
 * reference, width and height in meters, and bearing. Fields are boxed, so missing JSON keys stay
 * null. ModelSettingsBuilder starts empty or from an existing instance, overlays non-null fields
 * with mergeFrom, and can set single values before build.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

class ModelSettings {

    /**
     * Getters hand back these boxed values directly, so a caller that unboxes a null gets
     * NullPointerException.
     */
    @SerializedName("visible") private Boolean visible;
    @SerializedName("zoomFrom") private Float zoomFrom;
    @SerializedName("zoomTo") private Float zoomTo;

    @SerializedName("model") private String model;
    @SerializedName("widthMeters") private Double widthMeters;
    @SerializedName("heightMeters") private Double heightMeters;
    @SerializedName("bearing") private Double bearing;


    /**
     * Used by Gson and by createDefault; every field starts null.
     */
    ModelSettings() {
    }

    ModelSettings(Boolean visible,
                  Float zoomFrom,
                  Float zoomTo,
                  String model,
                  Double widthMeters,
                  Double heightMeters,
                  Double bearing) {
        this.visible = visible;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
        this.model = model;
        this.widthMeters = widthMeters;
        this.heightMeters = heightMeters;
        this.bearing = bearing;
    }

    /**
     * Defaults: visible, zoom 16 to 99, no model, and a width, height and bearing of 0.
     */
    static ModelSettings createDefault() {
        ModelSettings modelSettings = new ModelSettings();

        modelSettings.visible = true;
        modelSettings.zoomFrom = 16.0f;
        modelSettings.zoomTo = 99.0f;
        modelSettings.model = null;
        modelSettings.widthMeters = 0d;
        modelSettings.heightMeters = 0d;
        modelSettings.bearing = 0d;
        return modelSettings;
    }

    Boolean isVisible() {
        return visible;
    }

    Float getZoomFrom() {
        return zoomFrom;
    }

    Float getZoomTo() {
        return zoomTo;
    }

    String getModel() {
        return model;
    }

    Double getWidthMeters() {
        return widthMeters;
    }

    Double getHeightMeters() {
        return heightMeters;
    }

    Double getBearing() {
        return bearing;
    }

    /**
     * Created with the empty constructor, it holds all nulls, so any value never set reaches the
     * built instance as null.
     */
    static class ModelSettingsBuilder {
        private Boolean visible;
        private Float zoomFrom;
        private Float zoomTo;
        private String model;
        private Double widthMeters;
        private Double heightMeters;
        private Double bearing;

        ModelSettingsBuilder() {
        }

        /**
         * Copies all fields, nulls included.
         */
        ModelSettingsBuilder(ModelSettings modelSettings) {
            this.visible = modelSettings.isVisible();
            this.zoomFrom = modelSettings.getZoomFrom();
            this.zoomTo = modelSettings.getZoomTo();
            this.model = modelSettings.getModel();
            this.widthMeters = modelSettings.getWidthMeters();
            this.heightMeters = modelSettings.getHeightMeters();
            this.bearing = modelSettings.getBearing();
        }

        /**
         * Only non-null fields of from replace the current values, and from must not be null. E.g.
         * defaults merged with an instance holding only bearing 45 give bearing 45, width 0 and
         * zoomFrom 16.
         */
        ModelSettingsBuilder mergeFrom(ModelSettings from) {
            if (from.visible != null) this.visible = from.visible;
            if (from.zoomFrom != null) this.zoomFrom = from.zoomFrom;
            if (from.zoomTo != null) this.zoomTo = from.zoomTo;
            if (from.model != null) this.model = from.model;
            if (from.widthMeters != null) this.widthMeters = from.widthMeters;
            if (from.heightMeters != null) this.heightMeters = from.heightMeters;
            if (from.bearing != null) this.bearing = from.bearing;
            return this;
        }

        /**
         * Setters take primitives, so they can set a value but never set one back to null;
         * mergeFrom cannot either.
         */
        ModelSettingsBuilder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        ModelSettingsBuilder setZoomFrom(float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        ModelSettingsBuilder setZoomTo(float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        ModelSettingsBuilder setModel(String model) {
            this.model = model;
            return this;
        }

        ModelSettingsBuilder setWidthMeters(double widthMeters) {
            this.widthMeters = widthMeters;
            return this;
        }

        ModelSettingsBuilder setHeightMeters(double heightMeters) {
            this.heightMeters = heightMeters;
            return this;
        }

        ModelSettingsBuilder setBearing(double bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * Each build returns a new instance with the builder's current values; changing the
         * builder afterwards does not affect it.
         */
        ModelSettings build() {
            return new ModelSettings(
                    this.visible,
                    this.zoomFrom,
                    this.zoomTo,
                    this.model,
                    this.widthMeters,
                    this.heightMeters,
                    this.bearing);
        }
    }
}
