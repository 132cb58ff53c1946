// Stands in for the Mapbox Maps SDK class com.mapbox.maps.ViewAnnotationOptions.
package com.mapbox.maps;

import com.mapbox.geojson.Geometry;

public final class ViewAnnotationOptions {
    private final Geometry geometry;
    private final ViewAnnotationAnchor anchor;
    private final Integer offsetY;
    private final Boolean allowOverlap;

    private ViewAnnotationOptions(Builder b) {
        geometry = b.geometry;
        anchor = b.anchor;
        offsetY = b.offsetY;
        allowOverlap = b.allowOverlap;
    }

    public Geometry getGeometry() { return geometry; }

    public ViewAnnotationAnchor getAnchor() { return anchor; }

    public Integer getOffsetY() { return offsetY; }

    public Boolean getAllowOverlap() { return allowOverlap; }

    public static final class Builder {
        private Geometry geometry;
        private ViewAnnotationAnchor anchor;
        private Integer offsetY;
        private Boolean allowOverlap;

        public Builder geometry(Geometry geometry) {
            this.geometry = geometry;
            return this;
        }

        public Builder anchor(ViewAnnotationAnchor anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder offsetY(Integer offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public Builder allowOverlap(Boolean allowOverlap) {
            this.allowOverlap = allowOverlap;
            return this;
        }

        public ViewAnnotationOptions build() {
            return new ViewAnnotationOptions(this);
        }
    }
}
