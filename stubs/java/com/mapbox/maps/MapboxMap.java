// Stands in for the Mapbox Maps SDK class com.mapbox.maps.MapboxMap.
package com.mapbox.maps;

import android.os.Handler;
import android.os.Looper;
import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.ExpectedFactory;
import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.delegates.listeners.OnStyleImageUnusedListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a {@link MapView}: its style, its camera (Web Mercator, 512 px tiles; pitch is kept but does not
 * tilt the projection) and feature queries answered from what the style's sources hold. Draws nothing.
 */
public final class MapboxMap {
    private static final double TILE_SIZE = 512.0;
    private static final double MAX_LATITUDE = 85.051128779806604;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Style.OnStyleLoaded> pendingStyleCallbacks = new ArrayList<>();
    private final List<OnStyleImageUnusedListener> styleImageUnusedListeners = new ArrayList<>();
    private Style style;

    private Point center = Point.fromLngLat(0.0, 0.0);
    private EdgeInsets padding = new EdgeInsets(0.0, 0.0, 0.0, 0.0);
    private double zoom = 0.0;
    private double bearing = 0.0;
    private double pitch = 0.0;
    private double minZoom = 0.0;
    private double maxZoom = 22.0;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    // Style

    public void loadStyleUri(String styleUri) {
        loadStyleUri(styleUri, null);
    }

    /** Replaces the style with an empty one under the given URI; no style document is read. */
    public void loadStyleUri(String styleUri, Style.OnStyleLoaded onStyleLoaded) {
        style = new Style(styleUri);
        List<Style.OnStyleLoaded> waiting = new ArrayList<>(pendingStyleCallbacks);
        pendingStyleCallbacks.clear();
        if (onStyleLoaded != null) {
            onStyleLoaded.onStyleLoaded(style);
        }
        for (Style.OnStyleLoaded callback : waiting) {
            callback.onStyleLoaded(style);
        }
    }

    /** The loaded style, or null before a style is loaded. */
    public Style getStyle() {
        return style;
    }

    /** Calls back at once when a style is loaded, else once one is. */
    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (style != null) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            pendingStyleCallbacks.add(onStyleLoaded);
        }
    }

    /** The stand-in renders nothing, so it never finds an image unused; the listeners are kept. */
    public void addOnStyleImageUnusedListener(OnStyleImageUnusedListener listener) {
        styleImageUnusedListeners.add(listener);
    }

    // Camera

    public void setBounds(CameraBoundsOptions options) {
        if (options.getMaxZoom() != null) {
            maxZoom = options.getMaxZoom();
            zoom = clampZoom(zoom);
        }
    }

    public CameraBounds getBounds() {
        return new CameraBounds(maxZoom, minZoom);
    }

    public CameraState getCameraState() {
        return new CameraState(center, padding, zoom, bearing, pitch);
    }

    /** Applies the set fields at once. */
    public void setCamera(CameraOptions options) {
        if (options.getCenter() != null) {
            center = options.getCenter();
        }
        if (options.getPadding() != null) {
            padding = options.getPadding();
        }
        if (options.getZoom() != null) {
            zoom = clampZoom(options.getZoom());
        }
        if (options.getBearing() != null) {
            bearing = options.getBearing();
        }
        if (options.getPitch() != null) {
            pitch = options.getPitch();
        }
    }

    public CameraOptions cameraForCoordinateBounds(CoordinateBounds bounds, EdgeInsets padding) {
        return cameraForCoordinateBounds(bounds, padding, null, null);
    }

    /** The camera that fits the bounds into the view less the padding, at the given (or current) bearing. */
    public CameraOptions cameraForCoordinateBounds(CoordinateBounds bounds, EdgeInsets padding, Double bearing, Double pitch) {
        double b = Math.toRadians(bearing != null ? bearing : this.bearing);
        double worldSize = worldSize(0.0);
        double[][] corners = {
                project(bounds.getSouthwest().longitude(), bounds.getSouthwest().latitude(), worldSize),
                project(bounds.getNortheast().longitude(), bounds.getNortheast().latitude(), worldSize),
                project(bounds.getSouthwest().longitude(), bounds.getNortheast().latitude(), worldSize),
                project(bounds.getNortheast().longitude(), bounds.getSouthwest().latitude(), worldSize)};
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (double[] c : corners) {
            double[] r = rotate(c[0], c[1], b);
            minX = Math.min(minX, r[0]);
            maxX = Math.max(maxX, r[0]);
            minY = Math.min(minY, r[1]);
            maxY = Math.max(maxY, r[1]);
        }
        double width = Math.max(1.0, mapView.getWidth() - padding.getLeft() - padding.getRight());
        double height = Math.max(1.0, mapView.getHeight() - padding.getTop() - padding.getBottom());
        double scale = Math.min(width / (maxX - minX), height / (maxY - minY));
        double[] mid = unrotate((minX + maxX) / 2, (minY + maxY) / 2, b);
        return new CameraOptions.Builder()
                .center(unproject(mid[0], mid[1], worldSize))
                .padding(padding)
                .zoom(clampZoom(Math.log(scale) / Math.log(2)))
                .bearing(Math.toDegrees(b))
                .pitch(pitch != null ? pitch : this.pitch)
                .build();
    }

    /** The bounds of what the view shows with the given camera applied over the current one. */
    public CoordinateBounds coordinateBoundsForCamera(CameraOptions camera) {
        Point c = camera.getCenter() != null ? camera.getCenter() : center;
        EdgeInsets p = camera.getPadding() != null ? camera.getPadding() : padding;
        double z = camera.getZoom() != null ? clampZoom(camera.getZoom()) : zoom;
        double b = camera.getBearing() != null ? camera.getBearing() : bearing;
        double w = mapView.getWidth();
        double h = mapView.getHeight();
        double minLng = Double.POSITIVE_INFINITY, minLat = Double.POSITIVE_INFINITY;
        double maxLng = Double.NEGATIVE_INFINITY, maxLat = Double.NEGATIVE_INFINITY;
        for (double[] corner : new double[][] {{0, 0}, {w, 0}, {0, h}, {w, h}}) {
            Point q = toCoordinate(corner[0], corner[1], c, p, z, b);
            minLng = Math.min(minLng, q.longitude());
            maxLng = Math.max(maxLng, q.longitude());
            minLat = Math.min(minLat, q.latitude());
            maxLat = Math.max(maxLat, q.latitude());
        }
        return new CoordinateBounds(Point.fromLngLat(minLng, minLat), Point.fromLngLat(maxLng, maxLat));
    }

    public ScreenCoordinate pixelForCoordinate(Point coordinate) {
        double worldSize = worldSize(zoom);
        double[] c = project(center.longitude(), center.latitude(), worldSize);
        double[] q = project(coordinate.longitude(), coordinate.latitude(), worldSize);
        double[] r = rotate(q[0] - c[0], q[1] - c[1], Math.toRadians(bearing));
        double[] origin = centerPixel(padding);
        return new ScreenCoordinate(origin[0] + r[0], origin[1] + r[1]);
    }

    public Point coordinateForPixel(ScreenCoordinate pixel) {
        return toCoordinate(pixel.getX(), pixel.getY(), center, padding, zoom, bearing);
    }

    // Queries

    /** Answers on the main thread with the features of the queried layers drawn under the pixel, topmost first. */
    public void queryRenderedFeatures(RenderedQueryGeometry geometry, RenderedQueryOptions options, QueryFeaturesCallback callback) {
        Expected<String, List<QueriedFeature>> answer;
        if (style == null) {
            answer = ExpectedFactory.createValue(Collections.emptyList());
        } else {
            try {
                answer = ExpectedFactory.createValue(
                        FeatureQueriesKt.renderedFeatures(this, style, geometry.getScreenCoordinate(), options));
            } catch (IllegalArgumentException e) {
                answer = ExpectedFactory.createError(e.getMessage());
            }
        }
        answerOnMain(callback, answer);
    }

    /** Answers on the main thread with the source's features that pass the filter. */
    public void querySourceFeatures(String sourceId, SourceQueryOptions options, QueryFeaturesCallback callback) {
        Expected<String, List<QueriedFeature>> answer;
        if (style == null || !style.styleSourceExists(sourceId)) {
            answer = ExpectedFactory.createError("Source " + sourceId + " does not exist");
        } else {
            try {
                answer = ExpectedFactory.createValue(
                        FeatureQueriesKt.sourceFeatures(this, style, sourceId, options.getFilter()));
            } catch (IllegalArgumentException e) {
                answer = ExpectedFactory.createError(e.getMessage());
            }
        }
        answerOnMain(callback, answer);
    }

    public <T> T getPlugin(String id) {
        return mapView.getPlugin(id);
    }

    // Shared with the stand-in's queries and plugins in this package

    float pixelRatio() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    private void answerOnMain(QueryFeaturesCallback callback, Expected<String, List<QueriedFeature>> answer) {
        mainHandler.post(() -> callback.run(answer));
    }

    private double clampZoom(double z) {
        return Math.max(minZoom, Math.min(maxZoom, z));
    }

    private double worldSize(double z) {
        return TILE_SIZE * pixelRatio() * Math.pow(2.0, z);
    }

    private double[] centerPixel(EdgeInsets p) {
        return new double[] {
                p.getLeft() + (mapView.getWidth() - p.getLeft() - p.getRight()) / 2.0,
                p.getTop() + (mapView.getHeight() - p.getTop() - p.getBottom()) / 2.0};
    }

    private Point toCoordinate(double x, double y, Point c, EdgeInsets p, double z, double b) {
        double worldSize = worldSize(z);
        double[] origin = centerPixel(p);
        double[] d = unrotate(x - origin[0], y - origin[1], Math.toRadians(b));
        double[] cw = project(c.longitude(), c.latitude(), worldSize);
        return unproject(cw[0] + d[0], cw[1] + d[1], worldSize);
    }

    /** Screen offsets turn with the bearing: at bearing 90, east is up. */
    private static double[] rotate(double dx, double dy, double b) {
        return new double[] {dx * Math.cos(b) + dy * Math.sin(b), -dx * Math.sin(b) + dy * Math.cos(b)};
    }

    private static double[] unrotate(double sx, double sy, double b) {
        return new double[] {sx * Math.cos(b) - sy * Math.sin(b), sx * Math.sin(b) + sy * Math.cos(b)};
    }

    private static double[] project(double lng, double lat, double worldSize) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat)));
        double x = (lng + 180.0) / 360.0 * worldSize;
        double y = (1.0 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2.0 * worldSize;
        return new double[] {x, y};
    }

    private static Point unproject(double x, double y, double worldSize) {
        double lng = x / worldSize * 360.0 - 180.0;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1.0 - 2.0 * y / worldSize))) - Math.PI / 2);
        return Point.fromLngLat(lng, lat);
    }
}
