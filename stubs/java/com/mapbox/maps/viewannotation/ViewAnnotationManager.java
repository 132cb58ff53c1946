// Stands in for the Mapbox Maps SDK class com.mapbox.maps.viewannotation.ViewAnnotationManager.
package com.mapbox.maps.viewannotation;

import android.view.View;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ViewAnnotationOptions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the annotation views as children of the map view, with their options. */
public class ViewAnnotationManager {
    private final MapView mapView;
    private final Map<View, ViewAnnotationOptions> annotations = new LinkedHashMap<>();

    public ViewAnnotationManager(MapView mapView) {
        this.mapView = mapView;
    }

    public void addViewAnnotation(View view, ViewAnnotationOptions options) {
        if (options.getGeometry() == null) {
            throw new IllegalArgumentException("Geometry can not be null!");
        }
        annotations.put(view, options);
        // The view is added as a plain child, so it is never placed at its geometry or moved with
        // the camera as in the SDK.
        mapView.addView(view);
    }

    public boolean removeViewAnnotation(View view) {
        if (annotations.remove(view) == null) {
            return false;
        }
        mapView.removeView(view);
        return true;
    }

    public ViewAnnotationOptions getViewAnnotationOptionsByView(View view) {
        return annotations.get(view);
    }

    public void removeAllViewAnnotations() {
        for (View view : new ArrayList<>(annotations.keySet())) {
            removeViewAnnotation(view);
        }
    }
}
