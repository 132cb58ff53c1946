// Stands in for the Mapbox Maps SDK class com.mapbox.maps.SourceQueryOptions.
package com.mapbox.maps;

import com.mapbox.bindgen.Value;
import java.util.List;

public final class SourceQueryOptions {
    private final List<String> sourceLayerIds;
    private final Value filter;

    /** The source layer ids only apply to vector sources. */
    public SourceQueryOptions(List<String> sourceLayerIds, Value filter) {
        this.sourceLayerIds = sourceLayerIds;
        this.filter = filter;
    }

    public List<String> getSourceLayerIds() { return sourceLayerIds; }

    public Value getFilter() { return filter; }
}
