// Stands in for the Mapbox Maps SDK class com.mapbox.maps.plugin.gestures.GesturesPlugin.
package com.mapbox.maps.plugin.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.ScreenCoordinate;
import java.util.ArrayList;
import java.util.List;

/** Turns the map view's touches into map clicks (a tap) and moves (a drag, which pans the camera). */
public class GesturesPlugin {
    private final MapboxMap map;
    /**
     * Created once and never fed the touch events, so listeners get a detector with no state for
     * the current drag, whereas the SDK passes the detector that tracked the gesture.
     */
    private final MoveGestureDetector moveDetector;
    private final int touchSlop;
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean moving;

    public GesturesPlugin(Context context, MapboxMap map) {
        this.map = map;
        this.moveDetector = new MoveGestureDetector(context);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        clickListeners.remove(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only one pointer is followed, since getX and getY read the first pointer and
        // pointer-down or pointer-up actions fall to the default and return false, so there is
        // none of the SDK's pinch zoom, rotation, tilt, double-tap zoom or fling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                moving = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moving && Math.hypot(x - downX, y - downY) > touchSlop) {
                    moving = true;
                    for (OnMoveListener l : new ArrayList<>(moveListeners)) {
                        l.onMoveBegin(moveDetector);
                    }
                }
                if (moving) {
                    boolean consumed = false;
                    for (OnMoveListener l : new ArrayList<>(moveListeners)) {
                        consumed |= l.onMove(moveDetector);
                    }
                    if (!consumed) {
                        ScreenCoordinate c = map.pixelForCoordinate(map.getCameraState().getCenter());
                        map.setCamera(new CameraOptions.Builder()
                                .center(map.coordinateForPixel(new ScreenCoordinate(c.getX() + lastX - x, c.getY() + lastY - y)))
                                .build());
                    }
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    moving = false;
                    for (OnMoveListener l : new ArrayList<>(moveListeners)) {
                        l.onMoveEnd(moveDetector);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    com.mapbox.geojson.Point point = map.coordinateForPixel(new ScreenCoordinate(x, y));
                    for (OnMapClickListener l : new ArrayList<>(clickListeners)) {
                        if (l.onMapClick(point)) {
                            break;
                        }
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
