/*
 * Exercises MapControl the way an app would, using a Google Maps adapter on a GoogleMap from
 * TestServer that records the markers, circles and polylines added to it and can fire map, marker
 * and info-window taps. Each test builds an activity and a control, usually goes to the default
 * venue, acts on the control, and polls with idleUntil until the map shows what is expected. Most
 * checks compare markedIds, the visible markers whose tag names a known location, with floorIds,
 * the room and point locations of a floor. After each test the control and the SDK are destroyed,
 * and the next test checks for a fresh online load.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPLatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** MapControl as an app uses it, on the Google adapter over the stand-in map. */
@RunWith(RobolectricTestRunner.class)
public class MapControlTest {

    private Activity activity;
    private GoogleMap googleMap;
    private MapControl mapControl;

    @Before
    public void createMapControl() {
        // The online load of the test key must return null before any map is built.
        assertNull(TestServer.load(TestServer.KEY));
        // setup takes the activity through create, start and resume before the map view is
        // attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        startMapControl();
    }

    /** A map view in the activity, its GoogleMap and a MapControl on it. */
    private void startMapControl() {
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        // The GoogleMap comes from TestServer, and its getAdded* and fire* methods are what the
        // tests inspect and drive.
        googleMap = TestServer.googleMapOf(mapView);
        mapControl = TestServer.createMapControl(new com.quadarix.googlemaps.MPMapConfig.Builder(activity, googleMap, TestServer.KEY, mapView, true)
                .setShowUserPosition(true)
                .build());
    }

    @After
    public void destroy() {
        // The control is destroyed before the SDK it uses.
        mapControl.onDestroy();
        QuadaRix.destroy();
    }

    /** Goes to the venue, as an app does once the control is ready, and waits for floor 0 drawn. */
    private void goToVenue() {
        mapControl.goTo(QuadaRix.getVenues().getDefaultVenue());
        // Drawing finishes asynchronously, so this waits up to 20 s until the visible location
        // markers are exactly the room and point ids of floor 0.
        TestServer.idleUntil(() -> markedIds().equals(floorIds(0)), 20000);
    }

    private Set<String> markedIds() {
        Set<String> ids = new TreeSet<>();
        for (Marker marker : googleMap.getAddedMarkers()) {
            // Only visible markers whose String tag resolves to an SDK location are counted. Tags
            // that resolve to no location are left out.
            if (marker.getTag() instanceof String && marker.isVisible() && QuadaRix.getLocationById((String) marker.getTag()) != null) {
                ids.add((String) marker.getTag());
            }
        }
        return ids;
    }

    private static Set<String> floorIds(int floorIndex) {
        Set<String> ids = new TreeSet<>();
        for (MPLocation location : QuadaRix.getLocations()) {
            // The rooms and points of the floor (its venue, building and floor outline are not markers).
            if (location.getFloorIndex() == floorIndex && location.getLocationId().startsWith("loc-")) {
                ids.add(location.getLocationId());
            }
        }
        return ids;
    }

    private static void assertAt(MPLatLng expected, LatLng actual) {
        // A tolerance of 1e-6 degrees on each coordinate.
        assertEquals(expected.getLat(), actual.latitude, 1e-6);
        assertEquals(expected.getLng(), actual.longitude, 1e-6);
    }

    @Test
    public void goToMovesCameraReportsEventsVenueAndBuildingAndDrawsTheFloor() {
        List<MPCameraEvent> events = new ArrayList<>();
        // One-element arrays let the lambdas below write their results back to the test.
        MPVenue[] venue = {null};
        MPBuilding[] building = {null};
        mapControl.addOnCameraEventListener(events::add);
        mapControl.setOnCurrentVenueChangedListener(found -> venue[0] = found);
        mapControl.setOnCurrentBuildingChangedListener(found -> building[0] = found);

        goToVenue();

        MPVenue defaultVenue = QuadaRix.getVenues().getDefaultVenue();
        // The camera should end up on the centre of the default venue's bounds.
        assertAt(defaultVenue.getBounds().getCenter(), googleMap.getCameraPosition().target);
        assertTrue(events.contains(MPCameraEvent.IDLE));
        assertEquals(defaultVenue, venue[0]);
        assertEquals(defaultVenue, mapControl.getCurrentVenue());
        assertNotNull(building[0]);
        assertEquals(building[0], mapControl.getCurrentBuilding());
        assertEquals(0, mapControl.getCurrentFloorIndex());
    }

    @Test
    public void aNewMapControlRendersAfterTheLastOneWasStoppedAndDestroyed() throws InterruptedException {
        goToVenue();
        // As an activity ends: onStop, then onDestroy; the next activity's control shares the render-loop thread.
        mapControl.onStop();
        // The render loop wakes at least every 4 s; by then it has seen the pause and waits for onStart.
        Thread.sleep(5000);
        // Destroys the stopped control and starts a new one. A successful goToVenue then shows
        // that the new control draws.
        mapControl.onDestroy();
        startMapControl();
        goToVenue();
    }

    @Test
    public void selectingARoomUpstairsMovesTheCameraAndFloorToItAndNotifiesTheListener() {
        goToVenue();
        List<MPLocation> selected = new ArrayList<>();
        mapControl.setOnLocationSelectedListener(location -> selected.add(location));
        MPLocation office = QuadaRix.getLocationById("loc-office");

        // Selects a location whose floor index, checked below, is 1, while floor 0 is shown.
        mapControl.selectLocation(office, MPSelectionBehavior.DEFAULT);
        // The camera zooms in on the office: what is drawn now is on floor 1 and holds the office.
        TestServer.idleUntil(() -> markedIds().contains("loc-office") && floorIds(1).containsAll(markedIds()), 20000);

        // The listener is expected to be called exactly once, with the office.
        assertEquals(Arrays.asList(office), selected);
        assertAt(office.getPosition().getLatLng(), googleMap.getCameraPosition().target);
        assertEquals(1, mapControl.getCurrentFloorIndex());
    }

    @Test
    public void filterLeavesTwoLocationsAndClearFilterBringsBackTheFloor() {
        goToVenue();
        boolean[] done = {false};
        // A filter that names only the lobby and cafe ids.
        MPFilter filter = new MPFilter.Builder().setLocations(Arrays.asList("loc-lobby", "loc-cafe")).build();

        mapControl.setFilter(filter, MPFilterBehavior.DEFAULT, new MPSuccessListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        // Waits both for the onSuccess callback and for exactly two visible location markers.
        TestServer.idleUntil(() -> done[0] && markedIds().size() == 2, 20000);
        assertEquals(new TreeSet<>(Arrays.asList("loc-cafe", "loc-lobby")), markedIds());

        mapControl.clearFilter();
        // Clearing the filter must bring back the full set of floor 0 markers.
        TestServer.idleUntil(() -> markedIds().equals(floorIds(0)), 20000);
    }

    @Test
    public void floorTapInTheDefaultSelectorRendersThatFloor() {
        goToVenue();
        List<Integer> updates = new ArrayList<>();
        mapControl.addOnFloorUpdateListener((building, floorIndex) -> updates.add(floorIndex));
        // The default floor selector's list, found by its resource id.
        ListView list = mapControl.getFloorSelector().getView().findViewById(R.id.misdk_floor_selector_list);
        // Looks up the row by floor index rather than assuming a row order.
        int row = rowOfFloor(list, 1);

        // Simulates a row tap. No row view is passed.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        TestServer.idleUntil(() -> markedIds().equals(floorIds(1)), 20000);

        assertTrue(updates.contains(1));
        assertEquals(1, mapControl.getCurrentFloorIndex());
    }

    @Test
    public void selectFloorMovesTheSelectorTellsTheListenersAndHidesTheRouteLegOfAnotherFloor() {
        goToVenue();
        MPRoute[] route = {null};
        MPDirectionsService directions = new MPDirectionsService(activity);
        directions.setRouteResultListener((result, error) -> route[0] = result);
        // Queries a route from the cafe to meeting room B and waits for the result listener to
        // fill route[0].
        directions.query(QuadaRix.getLocationById("loc-cafe").getPoint(), QuadaRix.getLocationById("loc-meeting-b").getPoint());
        TestServer.idleUntil(() -> route[0] != null, 20000);
        new MPDirectionsRenderer(mapControl).setRoute(route[0]);
        // Waits until the renderer has drawn at least one polyline.
        TestServer.idleUntil(() -> !googleMap.getAddedPolylines().isEmpty(), 20000);
        List<Integer> updates = new ArrayList<>();
        mapControl.addOnFloorUpdateListener((building, floorIndex) -> updates.add(floorIndex));

        mapControl.selectFloor(1);
        // After floor 1 is selected, every route polyline is expected to be gone from the map.
        TestServer.idleUntil(() -> googleMap.getAddedPolylines().isEmpty(), 20000);

        // Exactly one floor update, for floor 1.
        assertEquals(Arrays.asList(1), updates);
        ListView list = mapControl.getFloorSelector().getView().findViewById(R.id.misdk_floor_selector_list);
        View upstairs = list.getAdapter().getView(rowOfFloor(list, 1), null, list);
        // The floor 1 row is expected to have the opaque ARGB background 0xFF3071D9.
        assertEquals(0xFF3071D9, ((ColorDrawable) upstairs.getBackground()).getColor());
    }

    /**
     * Scans the adapter for the row of a floor and throws AssertionError when there is none, which
     * fails the calling test.
     */
    private static int rowOfFloor(ListView list, int floorIndex) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MPFloor) list.getAdapter().getItem(i)).getFloorIndex() == floorIndex) {
                return i;
            }
        }
        throw new AssertionError("no row for floor " + floorIndex);
    }

    @Test
    public void mapAndMarkerTapsReachTheAppsHooks() {
        goToVenue();
        List<MPLocation> clicked = new ArrayList<>();
        List<String> infoWindowClicks = new ArrayList<>();
        List<String> markerClicks = new ArrayList<>();
        mapControl.setOnMapClickListener((latLng, locations) -> {
            // Collects the locations that the hook receives for the tapped point.
            clicked.addAll(locations);
            return true;
        });
        mapControl.setOnMarkerInfoWindowClickListener(marker -> infoWindowClicks.add(marker.getId()));
        mapControl.setOnMarkerClickListener(marker -> markerClicks.add(marker.getId()));
        MPLatLng cafe = QuadaRix.getLocationById("loc-cafe").getPosition().getLatLng();

        // A map tap at the cafe's position must include the cafe among the locations the hook
        // gets.
        googleMap.fireMapClick(new LatLng(cafe.getLat(), cafe.getLng()));
        TestServer.idleUntil(() -> !clicked.isEmpty(), 5000);
        assertTrue(clicked.contains(QuadaRix.getLocationById("loc-cafe")));

        Marker cafeMarker = null;
        // Keeps the last marker tagged with the cafe's id. If none is found, null is fired.
        for (Marker marker : googleMap.getAddedMarkers()) {
            if ("loc-cafe".equals(marker.getTag())) {
                cafeMarker = marker;
            }
        }
        googleMap.fireMarkerClick(cafeMarker);
        googleMap.fireInfoWindowClick(cafeMarker);
        // Both hooks are expected to get the cafe's location id as the marker id, once each.
        assertEquals(Arrays.asList("loc-cafe"), markerClicks);
        assertEquals(Arrays.asList("loc-cafe"), infoWindowClicks);
    }

    @Test
    public void aTapInARoomNextToTheSharedOuterWallSelectsTheRoom() {
        goToVenue();
        List<String> selected = new ArrayList<>();
        mapControl.setOnLocationSelectedListener(location -> selected.add(location.getName()));
        // The Cafe's south wall is also the floor outline's and the building's.
        googleMap.fireMapClick(new LatLng(57.04803, 9.92090));
        // Both taps are at the same latitude with slightly different longitudes, and each must
        // select the Cafe.
        googleMap.fireMapClick(new LatLng(57.04803, 9.92083));
        TestServer.idleUntil(() -> selected.size() == 2, 5000);
        mapControl.selectFloor(1);
        TestServer.idleUntil(() -> markedIds().equals(floorIds(1)), 20000);
        // After switching to floor 1, a tap at that latitude further west is expected to select
        // the Office.
        googleMap.fireMapClick(new LatLng(57.04803, 9.92015));
        TestServer.idleUntil(() -> selected.size() == 3, 5000);

        assertEquals(Arrays.asList("Cafe", "Cafe", "Office"), selected);
    }

    @Test
    public void aSingleResultFilterOfAnotherLocationClearsTheSelection() {
        // Both app locations reuse the cafe's position on floor 0.
        MPPoint cafe = QuadaRix.getLocationById("loc-cafe").getPosition();
        // Two locations of the app's own, neither indexed by the SDK.
        MPLocation first = new MPLocation.Builder("app-first").setPosition(cafe).setFloorIndex(0).setName("First").build();
        MPLocation second = new MPLocation.Builder("app-second").setPosition(cafe).setFloorIndex(0).setName("Second").build();
        // The renderer is reached through the map manager so the test can read its current
        // selection.
        ClusterRenderer renderer = mapControl.getMapManager().mapControl.getClusterRenderer();
        mapControl.selectLocation(first, MPSelectionBehavior.DEFAULT);
        // Selecting a location the SDK has not indexed is reflected in the renderer straight away.
        assertEquals(first, renderer.getSelectedLocation());

        // A filter holding only the other location, with the info window shown, must clear the
        // selection within 20 s.
        mapControl.setFilter(new ArrayList<>(Arrays.asList(second)), new MPFilterBehavior.Builder().setShowInfoWindow(true).build());
        TestServer.idleUntil(() -> renderer.getSelectedLocation() == null, 20000);
    }

    /** A position provider of the app's own, reporting what the test tells it to. */
    static final class TestPositionProvider implements MPPositionProvider {
        final List<OnPositionUpdateListener> listeners = new ArrayList<>();
        /**
         * Null until the first report.
         */
        MPPositionResultInterface latest;

        void report(MPPositionResultInterface position) {
            latest = position;
            for (OnPositionUpdateListener listener : new ArrayList<>(listeners)) {
                listener.onPositionUpdate(position);
            }
        }

        @Override
        public void addOnPositionUpdateListener(OnPositionUpdateListener listener) {
            listeners.add(listener);
        }

        @Override
        public MPPositionResultInterface getLatestPosition() {
            return latest;
        }

        @Override
        public void removeOnPositionUpdateListener(OnPositionUpdateListener listener) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the marker carrying the user dot's tag, or null if it has not been added yet.
     */
    private Marker userMarker() {
        for (Marker marker : googleMap.getAddedMarkers()) {
            if ("-<MIBD>-".equals(marker.getTag())) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void providerPositionsMoveTheBlueDotAndMarkTheUsersFloor() {
        goToVenue();
        TestPositionProvider provider = new TestPositionProvider();
        // Hands the SDK the test's own provider. Positions then reach the map only through report.
        QuadaRix.setPositionProvider(provider);
        MPPoint lobby = new MPPoint(57.0480808, 9.9201652);

        // A position in the lobby on floor 0 with accuracy 4, which the accuracy circle's radius
        // is later checked against.
        provider.report(new MPPositionResult(lobby, 4f, 0));
        TestServer.idleUntil(() -> userMarker() != null && !googleMap.getAddedCircles().isEmpty(), 5000);
        Marker dot = userMarker();
        // The first added circle is taken as the accuracy circle.
        Circle accuracy = googleMap.getAddedCircles().get(0);
        assertAt(lobby.getLatLng(), dot.getPosition());
        assertAt(lobby.getLatLng(), accuracy.getCenter());
        assertEquals(4.0, accuracy.getRadius(), 1e-6);
        assertTrue(dot.isVisible() && accuracy.isVisible());
        // On the floor being shown, the dot is fully opaque.
        assertEquals(1f, dot.getAlpha(), 0f);

        mapControl.showUserPosition(false);
        // Hiding the user position must hide both the dot and its circle.
        TestServer.idleUntil(() -> !dot.isVisible() && !accuracy.isVisible(), 5000);
        assertFalse(mapControl.isUserPositionShown());
        mapControl.showUserPosition(true);
        TestServer.idleUntil(dot::isVisible, 5000);

        // A position upstairs: the dot is dimmed on floor 0 and floor 1 is marked in the selector.
        MPPoint office = new MPPoint(57.0482875, 9.9204955);
        provider.report(new MPPositionResult(office, 6f, 1));
        // With the user on floor 1 while floor 0 is shown, the dot's alpha is expected to drop to
        // 0.5.
        TestServer.idleUntil(() -> dot.getAlpha() == 0.5f, 5000);
        assertAt(office.getLatLng(), dot.getPosition());
        ListView list = mapControl.getFloorSelector().getView().findViewById(R.id.misdk_floor_selector_list);
        TextView upstairs = (TextView) list.getAdapter().getView(rowOfFloor(list, 1), null, list);
        TextView ground = (TextView) list.getAdapter().getView(rowOfFloor(list, 0), null, list);
        // The user's floor row is bold. The ground floor row may have no typeface at all, and that
        // case counts as normal.
        assertEquals(Typeface.BOLD, upstairs.getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ground.getTypeface() == null ? Typeface.NORMAL : ground.getTypeface().getStyle());
    }
}
