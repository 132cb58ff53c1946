// Stands in for the Mapbox Maps SDK class com.mapbox.maps.CameraBoundsOptions.
package com.mapbox.maps;

public final class CameraBoundsOptions {
    /**
     * The only limit kept; the SDK's options also carry bounds, minZoom, minPitch and maxPitch.
     */
    private final Double maxZoom;

    private CameraBoundsOptions(Double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public Double getMaxZoom() { return maxZoom; }

    public static final class Builder {
        private Double maxZoom;

        public Builder maxZoom(Double maxZoom) {
            this.maxZoom = maxZoom;
            return this;
        }

        public CameraBoundsOptions build() {
            return new CameraBoundsOptions(maxZoom);
        }
    }
}
