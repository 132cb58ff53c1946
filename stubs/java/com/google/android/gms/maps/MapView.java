// Stand-in for the Google Maps SDK class com.google.android.gms.maps.MapView.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view that holds a map. It draws nothing; its size (once laid out) is the map's size.
 */
public class MapView extends FrameLayout {

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hands the map to the callback on the main thread, as the SDK does, once per call; every call
     * gets the same map until onDestroy.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Any thread may call this here; the SDK requires the main thread.
        if (map == null) {
            map = new GoogleMap(this);
        }
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }

    public void onDestroy() {
        map = null;
    }
}
