// Stands in for the Mapbox Maps SDK interface com.mapbox.maps.QueryFeaturesCallback.
package com.mapbox.maps;

import com.mapbox.bindgen.Expected;
import java.util.List;

public interface QueryFeaturesCallback {
    void run(Expected<String, List<QueriedFeature>> features);
}
