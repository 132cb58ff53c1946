// Stands in for the Mapbox Maps SDK interface com.mapbox.maps.plugin.gestures.OnMapClickListener.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.geojson.Point;

public interface OnMapClickListener {
    boolean onMapClick(Point point);
}
