/*
 * Display settings for a 3D marker model, mapped from JSON by Gson through the SerializedName
 * keys. Every field is boxed, so a key missing from the JSON stays null, and the builder's
 * mergeFrom copies only non-null fields, letting a partial settings object override a full base
 * such as createDefault.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

class ModelMarkerSettings {

    /**
     * Getters return these boxed values as they are, so unboxing a null from a partly filled
     * instance throws NullPointerException.
     */
    @SerializedName("visible") private Boolean visible;
    @SerializedName("zoomFrom") private Float zoomFrom;
    @SerializedName("zoomTo") private Float zoomTo;

    @SerializedName("model") private String model;
    @SerializedName("rotationX") private Float rotationX;
    @SerializedName("rotationY") private Float rotationY;
    @SerializedName("rotationZ") private Float rotationZ;
    @SerializedName("scale") private Float scale;

    /**
     * Used by Gson and by createDefault; all fields start null.
     */
    ModelMarkerSettings() {

    }

    ModelMarkerSettings(Boolean visible,
                  Float zoomFrom,
                  Float zoomTo,
                  String model,
                  Float rotationX,
                  Float rotationY,
                  Float rotationZ,
                  Float scale) {
        this.visible = visible;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
        this.model = model;
        this.rotationX = rotationX;
        this.rotationY = rotationY;
        this.rotationZ = rotationZ;
        this.scale = scale;
    }

    /**
     * Defaults: visible, zoom range 16 to 99, no model, no rotation on any axis, and a scale of
     * IconSizes.Defaults.defaultScale, which is 1.
     */
    static ModelMarkerSettings createDefault() {
        ModelMarkerSettings modelMarkerSettings = new ModelMarkerSettings();
        modelMarkerSettings.visible = true;
        modelMarkerSettings.zoomFrom = 16.0f;
        modelMarkerSettings.zoomTo = 99.0f;
        modelMarkerSettings.scale = IconSizes.Defaults.defaultScale;
        modelMarkerSettings.model = null;
        modelMarkerSettings.rotationX = 0.0f;
        modelMarkerSettings.rotationY = 0.0f;
        modelMarkerSettings.rotationZ = 0.0f;
        modelMarkerSettings.scale = IconSizes.Defaults.defaultScale;
        return modelMarkerSettings;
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

    Float getRotationX() {
        return rotationX;
    }

    Float getRotationY() {
        return rotationY;
    }

    Float getRotationZ() {
        return rotationZ;
    }

    Float getScale() {
        return scale;
    }

    /**
     * No setters: values come only from the copy constructor and mergeFrom.
     */
    static class ModelMarkerSettingsBuilder {
        private Boolean visible;
        private Float zoomFrom;
        private Float zoomTo;
        private String model;
        private Float rotationX;
        private Float rotationY;
        private Float rotationZ;
        private Float scale;

        ModelMarkerSettingsBuilder() {
        }

        /**
         * Copies every field, nulls included, so a builder can start from an existing instance and
         * then merge overrides.
         */
        ModelMarkerSettingsBuilder(ModelMarkerSettings modelSettings) {
            this.visible = modelSettings.isVisible();
            this.zoomFrom = modelSettings.getZoomFrom();
            this.zoomTo = modelSettings.getZoomTo();
            this.model = modelSettings.getModel();
            this.rotationX = modelSettings.getRotationX();
            this.rotationY = modelSettings.getRotationY();
            this.rotationZ = modelSettings.getRotationZ();
            this.scale = modelSettings.getScale();
        }

        /**
         * Null fields in from leave the current value, so a null never clears a setting, and from
         * itself must not be null. E.g. defaults merged with an object holding only zoomFrom 18
         * give zoomFrom 18, zoomTo 99 and scale 1.
         */
        public ModelMarkerSettingsBuilder mergeFrom(ModelMarkerSettings from) {
            if (from.visible != null) this.visible = from.visible;
            if (from.zoomFrom != null) this.zoomFrom = from.zoomFrom;
            if (from.zoomTo != null) this.zoomTo = from.zoomTo;
            if (from.model != null) this.model = from.model;
            if (from.rotationX != null) this.rotationX = from.rotationX;
            if (from.rotationY != null) this.rotationY = from.rotationY;
            if (from.rotationZ != null) this.rotationZ = from.rotationZ;
            if (from.scale != null) this.scale = from.scale;
            return this;
        }

        /**
         * Produces a new instance, so later builder changes do not affect it.
         */
        public ModelMarkerSettings build() {
            return new ModelMarkerSettings(
                    this.visible,
                    this.zoomFrom,
                    this.zoomTo,
                    this.model,
                    this.rotationX,
                    this.rotationY,
                    this.rotationZ,
                    this.scale);
        }
    }
}
