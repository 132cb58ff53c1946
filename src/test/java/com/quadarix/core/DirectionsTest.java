package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.MapView;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Directions as an app asks for them, on the stand-in solution (lobby and office lie above each other). */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    /**
     * The lobby's walkway also starts and ends at this longitude.
     */
    private static final double WALKWAY = 9.9201652;   // the office's graph edge runs along it
    private static final MPPoint LOBBY = onLobbyWalkway(0, 0.3);
    /**
     * Straight above the lobby point, on floor 1.
     */
    private static final MPPoint OFFICE = new MPPoint(LOBBY.getLat(), LOBBY.getLng(), 1);
    /**
     * Used as a point outside every graph.
     */
    private static final MPPoint OUTSIDE = new MPPoint(57.0470, 9.9190, 0);

    /**
     * A point on the lobby's walkway, which bends west at its middle node: t along the entrance
     * edge (part 0) or along the edge on to the corridor (part 1).
     */
    private static MPPoint onLobbyWalkway(int part, double t) {
        // Node coordinates of the walkway. Part 0 runs from node 0 to node 1, and part 1 from node
        // 1 to node 2. Any other part overruns the arrays.
        double[] lat = {57.048, 57.0480898, 57.0481886};
        double[] lng = {WALKWAY, 9.9200826, WALKWAY};
        // Linear interpolation: t = 0 gives the part's first node, t = 1 its last.
        return new MPPoint(lat[part] + t * (lat[part + 1] - lat[part]), lng[part] + t * (lng[part + 1] - lng[part]), 0);
    }

    @After
    public void tearDown() {
        QuadaRix.setOfflineMode(false);
        // Destroyed after each test, so the next load starts fresh.
        QuadaRix.destroy();
    }

    /** Loads the solution and creates a MapControl on the Google stand-in, as an app does. */
    private static MPDirectionsService directions(boolean withMapControl) {
        assertNull(TestServer.load(TestServer.KEY));
        if (withMapControl) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MapView mapView = new MapView(activity);
            activity.setContentView(mapView);
            TestServer.createMapControl(new com.quadarix.googlemaps.MPMapConfig.Builder(
                    activity, TestServer.googleMapOf(mapView), TestServer.KEY, mapView, true).build());
        }
        // Routes can only be queried once the graph is loaded.
        TestServer.idleUntil(MPDirectionsService::hasGraph, 10000);
        return new MPDirectionsService(RuntimeEnvironment.getApplication());
    }

    private static class Result {
        MPRoute route;
        MIError error;
        boolean done;
    }

    private static Result query(MPDirectionsService service, MPPoint origin, MPPoint destination) {
        Result result = new Result();
        // The listener is replaced on every query. The done flag is needed because route and error
        // may both be null.
        service.setRouteResultListener((route, error) -> {
            result.route = route;
            result.error = error;
            result.done = true;
        });
        service.query(origin, destination);
        TestServer.idleUntil(() -> result.done, 20000);
        return result;
    }

    private static MPRoute route(MPDirectionsService service, MPPoint origin, MPPoint destination) {
        Result result = query(service, origin, destination);
        assertNull(result.error);
        assertNotNull(result.route);
        return result.route;
    }

    private static List<MPRouteStep> steps(MPRoute route) {
        List<MPRouteStep> steps = new ArrayList<>();
        for (MPRouteLeg leg : route.getLegs()) {
            steps.addAll(leg.getSteps());
        }
        return steps;
    }

    /** The highway of the one step that changes floor, after checking the route runs floor 0 to floor 1. */
    private static String floorChange(MPRoute route) {
        List<MPRouteStep> steps = steps(route);
        assertEquals(0, steps.get(0).getStartPoint().getFloorIndex());
        assertEquals(1, steps.get(steps.size() - 1).getEndPoint().getFloorIndex());
        String highway = null;
        for (MPRouteStep step : steps) {
            if (step.getStartPoint().getFloorIndex() != step.getEndPoint().getFloorIndex()) {
                // A second floor-changing step fails here, so exactly one is allowed.
                assertNull(highway);
                highway = step.getHighway();
            }
        }
        return highway;
    }

    private static float legSum(MPRoute route) {
        float sum = 0;
        for (MPRouteLeg leg : route.getLegs()) {
            sum += leg.getDistance();
        }
        return sum;
    }

    @Test
    public void onlineRouteTakesTheStairsOrWhenAvoidedTheElevator() {
        MPDirectionsService service = directions(true);
        service.setTravelMode(MPTravelMode.WALKING);
        MPRoute route = route(service, LOBBY, OFFICE);
        assertEquals(MPHighway.STEPS, floorChange(route));
        // Leg distances must add up to the route distance, within one metre per leg.
        assertEquals(legSum(route), route.getDistance(), route.getLegs().size());
        assertEquals(57.0482695, route.getLatLngBounds().getNorthEast().getLat(), 1e-6);   // the stairs
        // A point beside the office's walkway lies nearest the last leg, on floor 1.
        MPRouteSegmentPath nearest = route.findNearestSegmentPathFromPoint(new MPPoint(57.04812, 9.92010, 1), 1);
        assertEquals(route.getLegs().size() - 1, nearest.leg);
        assertEquals(WALKWAY, nearest.projection.getLng(), 1e-6);

        service.addAvoidWayType(MPHighway.STEPS);
        MPRoute avoiding = route(service, LOBBY, OFFICE);
        assertEquals(MPHighway.ELEVATOR, floorChange(avoiding));
        assertTrue(avoiding.getDistance() > route.getDistance());
    }

    @Test
    public void offlineRouteIsComputedOverTheLoadedGraph() {
        MPDirectionsService service = directions(true);
        QuadaRix.setOfflineMode(true);
        MPRoute route = route(service, LOBBY, OFFICE);
        assertEquals(MPHighway.STEPS, floorChange(route));
        // From the lobby point along the walkway (7.8 m, 12.1 m), to the stairs and down the office's walkway.
        assertEquals(7.8 + 12.1 + 10.3 + 8 + 10.3 + 11, legSum(route), 1.5);

        service.addAvoidWayType(MPHighway.STEPS);
        assertEquals(MPHighway.ELEVATOR, floorChange(route(service, LOBBY, OFFICE)));
        // Avoidance is cleared, so the remaining routes may use the stairs again.
        service.clearWayType();

        // Inside the lobby the path cuts the walkway's bend, unless the straight line would cross
        // the desk (a route-layer obstacle of the lobby) just inside the bend.
        List<MPRouteStep> clear = steps(route(service, onLobbyWalkway(0, 0.2), onLobbyWalkway(1, 0.6)));
        List<MPRouteStep> blocked = steps(route(service, onLobbyWalkway(0, 0.8), onLobbyWalkway(1, 0.55)));
        assertEquals(1, clear.size());
        // One step with two points is a straight line.
        assertEquals(2, clear.get(0).getPoints().size());
        assertEquals(onLobbyWalkway(0, 0.2).distanceTo(onLobbyWalkway(1, 0.6)), clear.get(0).getDistance(), 0.5);   // whole metres
        // The blocked route's first step ends at the middle node, longitude 9.9200826.
        assertEquals(onLobbyWalkway(1, 0).getLng(), blocked.get(0).getEndPoint().getLng(), 1e-7);   // via the bend

        // No graph node on floor 3: no route.
        assertEquals(MIErrorEnum.ROUTING_OFF_NETWORK_CANNOT_CREATE_INTERNAL_ROUTE.getCode(),
                query(service, LOBBY, new MPPoint(57.04803, WALKWAY, 3)).error.code);
    }

    @Test
    public void offlineRouteBetweenTwoPointsOutsideEveryGraphReportsAnError() {
        MPDirectionsService service = directions(true);
        QuadaRix.setOfflineMode(true);
        assertNotNull(query(service, OUTSIDE, new MPPoint(57.0465, 9.9185, 0)).error);
    }

    @Test
    public void matrixAndRouteToAPointOutsideEveryGraph() {
        MPDirectionsService service = directions(true);
        Object[] matrix = new Object[2];
        service.getMatrix(Arrays.asList(LOBBY, OFFICE), Arrays.asList(OFFICE, LOBBY, OUTSIDE), "demovenue",
                (response, error) -> {
                    matrix[0] = response;
                    // "none" ends the wait even when error is null.
                    matrix[1] = error == null ? "none" : error;
                });
        TestServer.idleUntil(() -> matrix[1] != null, 20000);
        MPDistanceMatrixResponse response = (MPDistanceMatrixResponse) matrix[0];
        // One row per origin (2), one element per destination (3).
        assertEquals(2, response.getRows().size());
        assertEquals(3, response.getRows().get(0).getElements().size());
        // Lobby to office takes the stairs; office to office is no way at all.
        assertTrue(response.getRows().get(0).getElements().get(0).getDuration()
                > response.getRows().get(1).getElements().get(0).getDuration());

        MPRoute route = route(service, LOBBY, OUTSIDE);
        List<MPRouteStep> steps = steps(route);
        assertEquals(LOBBY.getLat(), steps.get(0).getStartPoint().getLat(), 1e-6);
        MPPoint end = steps.get(steps.size() - 1).getEndPoint();
        // 1e-5 degrees is about 1.1 m of latitude.
        assertEquals(OUTSIDE.getLat(), end.getLat(), 1e-5);
        assertEquals(OUTSIDE.getLng(), end.getLng(), 1e-5);
    }

    @Test
    public void withoutMapControlARouteRequestReportsError20() {
        MPDirectionsService service = directions(false);
        // Without a MapControl, route requests fail with code 20.
        assertEquals(20, query(service, LOBBY, OFFICE).error.code);
    }
}
