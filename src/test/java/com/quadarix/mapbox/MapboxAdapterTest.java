package com.quadarix.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.Style;
import com.mapbox.maps.extension.style.sources.SourceExtKt;
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource;
import com.quadarix.core.MPDirectionsService;
import com.quadarix.core.MPDistanceMatrixResponse;
import com.quadarix.core.MPLocation;
import com.quadarix.core.MPPoint;
import com.quadarix.core.MPRoute;
import com.quadarix.core.MapControl;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.TestServer;
import com.quadarix.mapbox.services.distancematrix.DistanceMatrixService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The Mapbox adapter started as an app starts it, on the stand-in map and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapboxAdapterTest {

    /**
     * Set by startMap and read by the helpers below.
     */
    MapView mapView;
    MapboxMap mapboxMap;

    @After
    public void tearDown() {
        QuadaRix.destroy();
    }

    /** Loads the solution, starts the adapter through MapControl.create and moves to the venue. */
    MapControl startMap() {
        assertNull(TestServer.load(TestServer.KEY));
        Application app = RuntimeEnvironment.getApplication();

        mapView = new MapView(app);
        // The view is never attached to a window, so it is measured and laid out by hand. The 1080
        // x 1920 size is what pixelForCoordinate and the tap work in.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 1080, 1920);
        mapboxMap = mapView.getMapboxMap();

        MapControl mapControl = TestServer.createMapControl(new MPMapConfig.Builder(app, mapboxMap, "pk.test", mapView, true).build());
        // The locations reach the style after goTo returns, so startMap waits for a known ground
        // floor room in the source data.
        mapControl.goTo(QuadaRix.getVenues().getVenues().get(0));
        TestServer.idleUntil(() -> renderedLocations().contains("loc-meeting-a"), 30000);
        return mapControl;
    }

    /** The data the adapter gave the stand-in style's location source ("" before any). */
    String renderedLocations() {
        Style style = mapboxMap.getStyle();
        // No style or no "MIGeoJsonSource" source yet gives "", so callers can poll with
        // contains().
        GeoJsonSource source = style == null ? null : (GeoJsonSource) SourceExtKt.getSource(style, "MIGeoJsonSource");
        return source == null || source.getData() == null ? "" : source.getData();
    }

    /** The text of the info window the adapter put on the map view ("" when none). */
    String infoWindowText() {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View child = mapView.getChildAt(i);
            // Only a TextView registered as a view annotation counts as the info window; other
            // children of the map view are skipped.
            if (child instanceof TextView && mapView.getViewAnnotationManager().getViewAnnotationOptionsByView(child) != null) {
                return ((TextView) child).getText().toString();
            }
        }
        return "";
    }

    @Test
    public void startRendersTheSolutionsLocationsIntoTheStyle() {
        startMap();
        List<String> ids = new ArrayList<>();
        for (JsonElement feature : JsonParser.parseString(renderedLocations()).getAsJsonObject().getAsJsonArray("features")) {
            // Features without an id are left out of the list.
            if (feature.getAsJsonObject().has("id")) {
                ids.add(feature.getAsJsonObject().get("id").getAsString());
            }
        }
        // Ground floor rooms and POIs; the first floor's are not drawn.
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("loc-lobby", "loc-meeting-a", "loc-cafe", "loc-reception")));
        assertTrue(ids.toString(), !ids.contains("loc-office"));
        assertTrue(mapboxMap.getStyle().styleLayerExists("poiLayer"));
    }

    @Test
    public void mapClickSelectsTheRoomUnderIt() {
        MapControl mapControl = startMap();
        AtomicReference<MPLocation> selected = new AtomicReference<>();
        mapControl.setOnLocationSelectedListener(location -> {
            selected.set(location);
            return false;
        });

        // A tap on Meeting Room A's marker, at its anchor.
        ScreenCoordinate at = mapboxMap.pixelForCoordinate(Point.fromLngLat(9.9204955, 57.0480808));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same pixel 50 ms apart make a tap rather than a drag.
        mapView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
        mapView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));

        TestServer.idleUntil(() -> selected.get() != null, 30000);
        assertEquals("loc-meeting-a", selected.get().getLocationId());
        // The adapter draws the selected room and opens its info window as a view annotation.
        TestServer.idleUntil(() -> mapboxMap.getStyle().styleSourceExists("selectionGeoJsonSource"), 30000);
        // The selection source must hold the room's geometry, checked through one coordinate
        // string in its data.
        assertTrue(((GeoJsonSource) SourceExtKt.getSource(mapboxMap.getStyle(), "selectionGeoJsonSource")).getData().contains("9.9206606"));
        TestServer.idleUntil(() -> infoWindowText().equals("Meeting Room A"), 30000);
    }

    @Test
    public void outdoorRouteAndMatrixThroughTheMapboxServices() {
        startMap();
        MPPoint outsideA = new MPPoint(57.0500, 9.9300);
        MPPoint outsideB = new MPPoint(57.0600, 9.9400);

        AtomicReference<Object[]> routed = new AtomicReference<>();
        MPDirectionsService directions = new MPDirectionsService();
        directions.setRouteResultListener((route, error) -> routed.set(new Object[]{route, error}));
        directions.query(outsideA, outsideB);
        TestServer.idleUntil(() -> routed.get() != null, 30000);
        assertNull(routed.get()[1]);
        MPRoute route = (MPRoute) routed.get()[0];
        // Straight line of about 1.27 km, one leg from A to B.
        assertEquals(1270, route.getDistance(), 15);
        assertEquals(57.0600, route.getLegs().get(0).getEndPoint().getLat(), 1e-6);

        // Two origins, two destinations: one row per origin, one element per destination.
        AtomicReference<MPDistanceMatrixResponse> matrix = new AtomicReference<>();
        // The destinations are the origins reversed: row 0 is A→B then A→A, and row 1 is B→B then
        // B→A.
        new DistanceMatrixService("pk.test").getMatrix(Arrays.asList(outsideA, outsideB), Arrays.asList(outsideB, outsideA),
                (response, error) -> matrix.set(response), false);
        TestServer.idleUntil(() -> matrix.get() != null, 30000);
        List<MPDistanceMatrixResponse.Row> rows = matrix.get().getRows();
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).getElements().size());
        // The status is checked on the first element only.
        assertEquals("OK", rows.get(0).getElements().get(0).getStatus());
        // A to B takes time, A to A none; B to A takes time, B to B none.
        assertTrue(rows.get(0).getElements().get(0).getDuration() > 0);
        // A delta of 0 asks for exactly zero.
        assertEquals(0, rows.get(0).getElements().get(1).getDuration(), 0);
        assertTrue(rows.get(1).getElements().get(1).getDuration() > 0);
        assertEquals(0, rows.get(1).getElements().get(0).getDuration(), 0);
    }
}
