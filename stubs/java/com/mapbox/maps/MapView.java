// Stands in for the Mapbox Maps SDK class com.mapbox.maps.MapView.
package com.mapbox.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.mapbox.maps.plugin.Plugin;
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.lifecycle.MapboxLifecyclePlugin;
import com.mapbox.maps.plugin.logo.LogoPlugin;
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin;
import com.mapbox.maps.viewannotation.ViewAnnotationManager;
import java.util.HashMap;
import java.util.Map;

/** The map view: holds its map, its plugins and its view annotations (as child views). Draws nothing. */
public class MapView extends FrameLayout {
    private final MapboxMap mapboxMap;
    private final ViewAnnotationManager viewAnnotationManager;
    private final GesturesPlugin gestures;
    private final Map<String, Object> plugins = new HashMap<>();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
        viewAnnotationManager = new ViewAnnotationManager(this);
        gestures = new GesturesPlugin(context, mapboxMap);
        plugins.put(Plugin.MAPBOX_GESTURES_PLUGIN_ID, gestures);
        plugins.put(Plugin.MAPBOX_CAMERA_PLUGIN_ID, new CameraAnimationsPlugin(mapboxMap));
        plugins.put(Plugin.MAPBOX_LOGO_PLUGIN_ID, new LogoPlugin());
        plugins.put(Plugin.MAPBOX_SCALEBAR_PLUGIN_ID, new ScaleBarPlugin());
        plugins.put(Plugin.MAPBOX_LIFECYCLE_PLUGIN_ID, new MapboxLifecyclePlugin());
    }

    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    public ViewAnnotationManager getViewAnnotationManager() {
        return viewAnnotationManager;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlugin(String id) {
        return (T) plugins.get(id);
    }

    /** Drops the view annotations; the stand-in holds no renderer to release. */
    public void onDestroy() {
        viewAnnotationManager.removeAllViewAnnotations();
    }

    /** Taps and drags go to the gestures plugin. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
