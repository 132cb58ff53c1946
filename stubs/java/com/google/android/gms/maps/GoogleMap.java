// Stand-in for the Google Maps SDK class com.google.android.gms.maps.GoogleMap.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing. It keeps what is added to it, the listeners set on it and its camera.
 * Camera updates take effect at once; the camera listeners (move started with
 * REASON_DEVELOPER_ANIMATION, move, idle) and an animation's onFinish then run on the main looper.
 * A move made before the last one has finished cancels it (onCancel, move canceled).
 * getProjection() is Web Mercator at the camera's zoom over the map view's size (1080 x 1920 px
 * while the view is not laid out).
 *
 * Test hooks, not in the SDK (a test stands in for the user and reads what the map holds):
 * getAddedMarkers/Polygons/Polylines/Circles() return what is on the map now; fireMapClick,
 * fireMarkerClick and fireInfoWindowClick call the listener set for that event, if any.
 */
public final class GoogleMap {

    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final View mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private CancelableCallback pendingCallback;
    private int cameraMoves;
    private MapStyleOptions mapStyle;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;

    /**
     * Kept but never called, since nothing here opens an info window; the SDK calls the adapter
     * when a marker's info window is shown.
     */
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        // A fixed value in this stub; the SDK's maximum depends on the camera's location and the
        // map type.
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, width(), height(), padding.clone());
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    /**
     * The duration is ignored here: the camera jumps at once and the listeners run on the next
     * main-looper turn, while the SDK animates over durationMs.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    private void changeCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.apply(cameraPosition, width(), height(), padding);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);

        CancelableCallback interrupted = pendingCallback;
        pendingCallback = callback;
        final int move = ++cameraMoves;
        if (interrupted != null) {
            interrupted.onCancel();
            if (onCameraMoveCanceledListener != null) {
                onCameraMoveCanceledListener.onCameraMoveCanceled();
            }
        }
        mainHandler.post(() -> {
            if (move != cameraMoves) {
                // A later move took over before this one was reported.
                return;
            }
            if (onCameraMoveStartedListener != null) {
                onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
            if (onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }
            CancelableCallback finished = pendingCallback;
            pendingCallback = null;
            if (finished != null) {
                finished.onFinish();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    private int width() {
        int width = mapView != null ? mapView.getWidth() : 0;
        return width > 0 ? width : DEFAULT_WIDTH;
    }

    private int height() {
        int height = mapView != null ? mapView.getHeight() : 0;
        return height > 0 ? height : DEFAULT_HEIGHT;
    }

    // Map settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    /**
     * The SDK's setIndoorEnabled returns a boolean telling whether indoor maps could be enabled;
     * this stub returns nothing and always keeps the value.
     */
    public void setIndoorEnabled(boolean enabled) {
        this.indoorEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        this.buildingsEnabled = enabled;
    }

    /**
     * Keeps the style (null goes back to the default one); nothing is drawn, so it always applies.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.mapStyle = style;
        return true;
    }

    // Map objects

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, polygon, polyline, circle and overlay. */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polygons.clear();
        polylines.clear();
        circles.clear();
        groundOverlays.clear();
        tileOverlays.clear();
    }

    // Listeners

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.onCameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        this.onCameraMoveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    /** Nothing on the stand-in clicks an overlay, so the listener is not kept. */
    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    /** Nothing on the stand-in closes an info window, so the listener is not kept. */
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    // Test hooks (not in the SDK)

    public List<Marker> getAddedMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polygon> getAddedPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    public List<Polyline> getAddedPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<Circle> getAddedCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    public void fireMapClick(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /** Returns what the listener returns (true: the click was handled), false with no listener. */
    public boolean fireMarkerClick(Marker marker) {
        // Unlike a real marker click, a false result here neither moves the camera to the marker
        // nor opens its info window; only the listener runs.
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    public void fireInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    // Callbacks and listeners

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface InfoWindowAdapter {
        View getInfoContents(Marker marker);

        View getInfoWindow(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
