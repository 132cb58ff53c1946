// Stands in for the Mapbox Maps SDK class com.mapbox.maps.SourceQueryOptions.
package com.mapbox.maps;

import com.mapbox.bindgen.Value;
import java.util.List;

public final class SourceQueryOptions {
    private final Value filter;

    /** The source layer ids only apply to vector sources. */
    public SourceQueryOptions(List<String> sourceLayerIds, Value filter) {
        // sourceLayerIds is dropped here; the SDK class keeps it.
        this.filter = filter;
    }

    public Value getFilter() { return filter; }
}
