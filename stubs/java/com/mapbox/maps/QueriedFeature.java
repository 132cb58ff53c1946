// Stands in for the Mapbox Maps SDK class com.mapbox.maps.QueriedFeature.
package com.mapbox.maps;

import com.mapbox.geojson.Feature;

public final class QueriedFeature {
    private final Feature feature;
    private final String source;

    public QueriedFeature(Feature feature, String source, String sourceLayer) {
        this.feature = feature;
        // sourceLayer is dropped here; the SDK class keeps it.
        this.source = source;
    }

    public Feature getFeature() { return feature; }

    public String getSource() { return source; }
}
