/*
 * Drives MapControl on a Robolectric MapView and inspects what ends up on the resulting GoogleMap:
 * visible markers by tag, polygons by fill colour and route polylines. Each test first loads the
 * SDK and only then calls createMapControl, because that helper reads QuadaRix.getBuildings to
 * move the camera onto the first building. Map changes are applied asynchronously, so every check
 * polls through TestServer.idleUntil using the helpers markerTags, polygonsWithFill and
 * drawnRoute. tearDown destroys MapControl before the SDK and skips the first step when a test
 * failed before creating it.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.quadarix.core.errors.MIError;
import com.quadarix.googlemaps.MPMapConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** Rendering: what MapControl puts on the Google map stand-in for floors, clusters and routes. */
@RunWith(RobolectricTestRunner.class)
public class MapRenderTest {

    /**
     * Set by createMapControl; every inspection helper reads this map's added markers, polygons
     * and polylines.
     */
    private GoogleMap googleMap;
    /**
     * Null until createMapControl runs, which tearDown checks.
     */
    private MapControl mapControl;

    @After
    public void tearDown() {
        // A test can fail in load, before createMapControl, leaving this null.
        if (mapControl != null) {
            mapControl.onDestroy();
        }
        QuadaRix.destroy();
    }

    /** MapControl.create on a Google map as an app does it (after QuadaRix.load), camera on the building. */
    private void createMapControl() {
        Application app = RuntimeEnvironment.getApplication();
        MapView mapView = new MapView(app);
        googleMap = TestServer.googleMapOf(mapView);
        mapControl = TestServer.createMapControl(new MPMapConfig.Builder(app, googleMap, "", mapView, true).build());
        assertNotNull(mapControl);
        // Moving to the first building puts that building's content in view before each test
        // selects a floor or moves the camera itself.
        mapControl.goTo(QuadaRix.getBuildings().getBuildings().get(0));
    }

    /** The ids of the markers shown; the adapter hides (keeps) the markers of another floor. */
    private List<String> markerTags() {
        List<String> tags = new ArrayList<>();
        for (Marker m : googleMap.getAddedMarkers()) {
            if (m.isVisible()) {
                // String.valueOf turns any tag into text, and a missing tag into "null", so
                // comparisons with location ids never throw.
                tags.add(String.valueOf(m.getTag()));
            }
        }
        return tags;
    }

    private List<String> awaitMarkers(Predicate<List<String>> done) {
        // The list is rebuilt after the wait, so the caller gets the state after the final idle
        // that idleUntil performs.
        TestServer.idleUntil(() -> done.test(markerTags()), 20000);
        return markerTags();
    }

    private int polygonsWithFill(int argb) {
        int n = 0;
        for (Polygon p : googleMap.getAddedPolygons()) {
            // The comparison includes alpha: 0xccb3d4ff is alpha 0xcc (204 of 255, the 0.8
            // opacity) over colour b3d4ff, so the same hue at another opacity is not counted.
            n += p.isVisible() && p.getFillColor() == argb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eachFloorRendersItsOwnLocationsRoomsAndFloorPlan() {
        assertNull(TestServer.load(TestServer.KEY));
        createMapControl();

        mapControl.selectFloor(0);
        // Rooms keep their type's fill at opacity 0.8 (Meeting Room A is the one blue room); the floor
        // plan is a derived geometry served by /sync/derivedgeometry, drawn white by the FLOORPLAN rule.
        TestServer.idleUntil(() -> markerTags().contains("loc-lobby") && polygonsWithFill(0xccb3d4ff) == 1
                && polygonsWithFill(0xffffffff) == 1, 20000);
        // Read after the wait: Reception shares floor 0 with the Lobby, while Office and Printer
        // belong to floor 1 and must be hidden.
        List<String> tags = markerTags();
        assertTrue(tags.contains("loc-reception"));
        assertFalse(tags.contains("loc-office"));
        assertFalse(tags.contains("loc-printer"));

        mapControl.selectFloor(1);
        // Waiting for loc-lobby to vanish as well as loc-office to appear shows floor 0 was
        // hidden, not only floor 1 added; the polygon counts staying at one each show the same for
        // rooms and floor plan.
        TestServer.idleUntil(() -> markerTags().contains("loc-office") && !markerTags().contains("loc-lobby")
                && polygonsWithFill(0xccb3d4ff) == 1 && polygonsWithFill(0xffffffff) == 1, 20000);
        tags = markerTags();
        assertTrue(tags.contains("loc-printer"));
        assertTrue(tags.contains("loc-meeting-b"));
        assertFalse(tags.contains("loc-reception"));
        // The current floor index follows the selectFloor call.
        assertEquals(1, mapControl.getCurrentFloorIndex());
    }

    @Test
    public void nearbyLocationsOfOneTypeAreDrawnAsOneCluster() {
        // Staff Lounge, the second room on floor 1, is shown to the staff role only.
        assertNull(TestServer.load(TestServer.KEY));
        // Staff Lounge enters the location list only after the staff role is applied, and that
        // refresh is asynchronous, hence the poll on the next line.
        QuadaRix.applyUserRoles(Collections.singletonList(QuadaRix.getUserRoles().getUserRole("role-staff")));
        TestServer.idleUntil(() -> QuadaRix.getLocationById("loc-staff-lounge") != null, 20000);
        createMapControl();
        // Clustering is a solution setting; the rooms' rule is shown from zoom 14 so that at zoom 15.5
        // the icons of Office and Staff Lounge (40 m apart, same type) overlap.
        QuadaRix.getSolution().getConfig().setEnableClustering(true);
        QuadaRix.getDisplayRule("Room").setZoomFrom(14f);
        QuadaRix.getDisplayRule("Room").setLabelZoomFrom(14f);
        List<List<String>> clustered = new ArrayList<>();
        // The adapter records the names in each cluster it is asked to draw and returns a blank 30
        // by 30 ARGB bitmap as the icon; clustered may gain an entry on every redraw, so checks
        // look for any matching entry.
        mapControl.setClusterIconAdapter(locations -> {
            List<String> names = new ArrayList<>();
            for (MPLocation l : locations) {
                names.add(l.getName());
            }
            clustered.add(names);
            return Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        });

        mapControl.selectFloor(1);
        // The camera moves after floor 1 is selected, so clustering runs at zoom 15.5 on that
        // floor.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.0481797, 9.9204955), 15.5f));

        // Cluster markers are the ones whose tag starts with q1-; the wait ends once one is
        // visible.
        List<String> tags = awaitMarkers(t -> t.stream().anyMatch(tag -> tag.startsWith("q1-")));
        // While the two rooms are clustered, neither room's own marker is visible, and one cluster
        // held exactly these two names.
        assertFalse(tags.contains("loc-office"));
        assertFalse(tags.contains("loc-staff-lounge"));
        assertTrue(clustered.stream().anyMatch(names -> names.size() == 2
                && names.contains("Office") && names.contains("Staff Lounge")));

        // Zoomed in, the icons no longer overlap and each room is drawn on its own.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.0481797, 9.9204955), 19f));
        // At zoom 19 both rooms must be visible on their own and no q1- marker may remain.
        tags = awaitMarkers(t -> t.contains("loc-office") && t.contains("loc-staff-lounge"));
        assertTrue(tags.stream().noneMatch(tag -> tag.startsWith("q1-")));
    }

    @Test
    public void routeIsDrawnLegByLegWithItsMarkers() {
        assertNull(TestServer.load(TestServer.KEY));
        createMapControl();
        // One-element arrays let the lambda write results back; called separates a listener that
        // ran with a null route from one that has not run.
        MPRoute[] result = {null};
        MIError[] error = {null};
        boolean[] called = {false};
        MPDirectionsService directions = new MPDirectionsService(RuntimeEnvironment.getApplication());
        directions.setRouteResultListener((route, err) -> {
            result[0] = route;
            error[0] = err;
            called[0] = true;
        });
        // The Lobby is on floor 0 and the Office on floor 1, so the route spans floors and is
        // expected to have more than one leg.
        directions.query(QuadaRix.getLocationById("loc-lobby").getPoint(), QuadaRix.getLocationById("loc-office").getPoint());
        TestServer.idleUntil(() -> called[0], 20000);
        assertNull(error[0]);
        MPRoute route = result[0];
        assertTrue(route.getLegs().size() > 1);

        // The renderer draws one leg at a time on this MapControl, starting with leg 0.
        MPDirectionsRenderer renderer = new MPDirectionsRenderer(mapControl);
        renderer.setRoute(route);
        MPRouteLeg first = route.getLegs().get(0);
        // Waits for a polyline with the first leg's exact points and for the end marker; the start
        // marker is checked once that state is reached.
        TestServer.idleUntil(() -> drawnRoute(first) && markerTags().contains(MPDirectionsRenderer.ROUTE_END_TAG), 20000);
        assertTrue(markerTags().contains(MPDirectionsRenderer.ROUTE_START_TAG));
        // Drawing a leg switches the map to the floor where that leg ends.
        assertEquals((int) first.getEndLocation().getFloorIndex(), mapControl.getCurrentFloorIndex());
        // The camera is fitted to the leg.
        LatLng target = googleMap.getCameraPosition().target;
        // legCenter is the middle of the leg's bounding box; 1e-4 degrees of latitude is about 11
        // m.
        assertEquals(legCenter(first).latitude, target.latitude, 1e-4);
        assertEquals(legCenter(first).longitude, target.longitude, 1e-4);

        // nextLeg advances to leg index 1 and redraws.
        renderer.nextLeg();
        MPRouteLeg second = route.getLegs().get(1);
        TestServer.idleUntil(() -> drawnRoute(second), 20000);
        assertEquals((int) second.getEndLocation().getFloorIndex(), mapControl.getCurrentFloorIndex());
        // The second leg ends on floor 1.
        assertEquals(1, mapControl.getCurrentFloorIndex());
    }

    @Test
    public void aNameWithADollarSignIsDrawnAsItsLabel() {
        assertNull(TestServer.load(TestServer.KEY));
        MPLocation till = new MPLocation.Builder("till-1").setName("Cash $1")
                .setPosition(57.0481, 9.9205).setFloorIndex(0).setBuilding("bld1").setVenue("ven1").build();
        LocationsTest.AppSource source = new LocationsTest.AppSource(till);
        // Added with a null callback, then made AVAILABLE so the location reaches the SDK before
        // the map is created.
        QuadaRix.addLocationSources(Collections.singletonList(source), null);
        source.setStatus(MPLocationSourceStatus.AVAILABLE);
        // A rule for this one location whose label template {{name}} is filled with the location's
        // name; the name holds "$1", which must come through literally, since in a Java regex
        // replacement string $1 is a group reference.
        MPDisplayRule rule = new MPDisplayRule("till-1");
        rule.setLabel("{{name}}");
        // Returns true when the rule was attached to the location.
        assertTrue(QuadaRix.addDisplayRuleForLocation(till, rule));
        createMapControl();

        mapControl.selectFloor(0);
        // The check matches on both tag and title, so the marker must be visible and its title
        // must read Cash $1 exactly.
        TestServer.idleUntil(() -> googleMap.getAddedMarkers().stream()
                .anyMatch(m -> m.isVisible() && "till-1".equals(m.getTag()) && "Cash $1".equals(m.getTitle())), 20000);
    }

    @Test
    public void clearRightAfterSetRouteFromTheRouteListenerIsQuiet() {
        assertNull(TestServer.load(TestServer.KEY));
        createMapControl();
        MPDirectionsRenderer renderer = new MPDirectionsRenderer(mapControl);
        boolean[] cleared = {false};
        MPDirectionsService directions = new MPDirectionsService(RuntimeEnvironment.getApplication());
        // The listener runs on a background thread; the floor change setRoute queues for the main thread runs after clear.
        directions.setRouteResultListener((route, error) -> {
            renderer.setRoute(route);
            renderer.clear();
            cleared[0] = true;
        });
        directions.query(QuadaRix.getLocationById("loc-lobby").getPoint(), QuadaRix.getLocationById("loc-office").getPoint());
        // There is no map assertion: the test passes when the listener completes and the looper
        // then idles through the work setRoute queued without an exception.
        TestServer.idleUntil(() -> cleared[0], 20000);
    }

    /** True when the map's first route polyline runs through the leg's points. */
    private boolean drawnRoute(MPRouteLeg leg) {
        // Checks every added polyline, not only the first; lengths must match before points are
        // compared one by one.
        for (Polyline line : googleMap.getAddedPolylines()) {
            List<LatLng> points = line.getPoints();
            if (points.size() == leg.getPoints().size()) {
                boolean same = true;
                for (int i = 0; i < points.size() && same; i++) {
                    // A tolerance of 1e-9 degrees means the polyline must carry the leg's
                    // coordinates unchanged.
                    same = Math.abs(points.get(i).latitude - leg.getPoints().get(i).getLat()) < 1e-9
                            && Math.abs(points.get(i).longitude - leg.getPoints().get(i).getLng()) < 1e-9;
                }
                if (same) {
                    return true;
                }
            }
        }
        return false;
    }

    private static LatLng legCenter(MPRouteLeg leg) {
        // Starting from the inverted extremes lets the first point set all four bounds; an empty
        // leg would yield (0, 0).
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (MPPoint p : leg.getPoints()) {
            minLat = Math.min(minLat, p.getLat());
            maxLat = Math.max(maxLat, p.getLat());
            minLng = Math.min(minLng, p.getLng());
            maxLng = Math.max(maxLng, p.getLng());
        }
        // Points at latitudes 57.0480 and 57.0484 give a centre latitude of 57.0482, whatever the
        // points in between.
        return new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2);
    }
}
