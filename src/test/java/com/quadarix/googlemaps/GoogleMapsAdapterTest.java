/*
 * Tests the Google Maps outdoor services against the local test server: a directions query between
 * two points given without a floor, and a distance matrix request. The directions test first runs
 * startMap, which loads the SDK and creates MapControl with a Google key, and only then queries
 * MPDirectionsService; the matrix test builds DistanceMatrixService directly from the key and the
 * application context. Results arrive by callback and are awaited with TestServer.idleUntil.
 */
package com.quadarix.googlemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.MapView;
import com.quadarix.core.MPDirectionsService;
import com.quadarix.core.MPDistanceMatrixResponse;
import com.quadarix.core.MPPoint;
import com.quadarix.core.MPRoute;
import com.quadarix.core.MPRouteLeg;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.errors.MIError;
import com.quadarix.googlemaps.services.distancematrix.DistanceMatrixService;
import com.quadarix.core.TestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapsAdapterTest {

    @After
    public void tearDown() {
        QuadaRix.destroy();
    }

    /** The app's start: QuadaRix loaded from the stand-in, then MapControl on the stand-in map. */
    private static void startMap() {
        // The MapView is set as the content view of a fully set-up Robolectric activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        // The load must succeed before MapControl is created.
        assertNull(TestServer.load(TestServer.KEY));
        TestServer.createMapControl(new MPMapConfig.Builder(activity, TestServer.googleMapOf(mapView), "google-key", mapView, true).build());
    }

    @Test
    public void outdoorRouteIsParsedIntoLegs() throws Exception {
        startMap();
        MPDirectionsService directions = new MPDirectionsService(RuntimeEnvironment.getApplication());
        AtomicReference<MPRoute> route = new AtomicReference<>();
        AtomicReference<MIError> failure = new AtomicReference<>();
        boolean[] done = {false};
        // Route, error and completion are recorded in one step, so the poll can tell a finished
        // call from a pending one.
        directions.setRouteResultListener((r, e) -> { route.set(r); failure.set(e); done[0] = true; });
        // Both points use the two-argument constructor, so neither carries a floor index.
        MPPoint from = new MPPoint(57.0500, 9.9150);
        MPPoint to = new MPPoint(57.0520, 9.9100);
        directions.query(from, to);
        TestServer.idleUntil(() -> done[0], 20000);
        assertNull(failure.get());
        List<MPRouteLeg> legs = route.get().getLegs();
        // Exactly one leg is expected for this route.
        assertEquals(1, legs.size());
        // The stand-in's leg is the straight line.
        assertEquals(from.distanceTo(to), legs.get(0).getDistance(), 2);
        // The first step of the leg must carry some geometry.
        assertFalse(legs.get(0).getSteps().get(0).getGeometry().isEmpty());
    }

    @Test
    public void outdoorMatrixHasARowPerOriginAndAnElementPerDestination() throws Exception {
        DistanceMatrixService service = new DistanceMatrixService("google-key", RuntimeEnvironment.getApplication());
        AtomicReference<MPDistanceMatrixResponse> matrix = new AtomicReference<>();
        boolean[] done = {false};
        List<MPPoint> origins = Arrays.asList(new MPPoint(57.0500, 9.9150), new MPPoint(57.0510, 9.9160));
        List<MPPoint> destinations = Collections.singletonList(new MPPoint(57.0481, 9.9204));
        service.getMatrix(origins, destinations, (response, error) -> { matrix.set(response); done[0] = true; }, false);
        TestServer.idleUntil(() -> done[0], 20000);
        assertEquals("OK", matrix.get().getStatus());
        // Two origins give two rows; the second row has one element for the single destination.
        assertEquals(2, matrix.get().getRows().size());
        assertEquals(1, matrix.get().getRows().get(1).getElements().size());
        // The element's duration must be positive.
        assertTrue(matrix.get().getRows().get(1).getElements().get(0).getDuration() > 0);
    }
}
