/*
 * Checks that live-data updates published through the test server's broker reach locations and
 * their markers on a map control. Each test loads the solution, builds a map control on the
 * application with a Google map from the test server, and shows floor 0 of the first building,
 * where the published topics point. publishUntil repeats publishing and camera nudges until a
 * condition holds. The occupancy test then disables a domain, and the position test checks that a
 * marker follows an update without any camera move.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quadarix.googlemaps.MPMapConfig;
import com.quadarix.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Live data on the map, with the stand-in server's broker publishing the updates. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    /**
     * State shared by createMapControl, the helpers and tearDown.
     */
    private GoogleMap googleMap;
    private MapControl mapControl;
    private StubServer server;

    @After
    public void tearDown() {
        // mapControl stays null if a test fails before creating it; otherwise it is destroyed
        // before the SDK is torn down.
        if (mapControl != null) {
            mapControl.onDestroy();
        }
        QuadaRix.destroy();
    }

    private void createMapControl() {
        server = TestServer.ensureStarted();
        assertNull(TestServer.load(TestServer.KEY));
        Application app = RuntimeEnvironment.getApplication();
        MapView mapView = new MapView(app);
        googleMap = TestServer.googleMapOf(mapView);
        mapControl = TestServer.createMapControl(new MPMapConfig.Builder(app, googleMap, "", mapView, true).build());
        // Shows floor 0 of the first building, matching the flr0 topics the tests publish to.
        mapControl.goTo(QuadaRix.getBuildings().getBuildings().get(0));
        mapControl.selectFloor(0);
    }

    /** Publishes (moving the camera, whose idle event syncs the topics) until the condition holds. */
    private void publishUntil(String topic, String payload, BooleanSupplier done) {
        // 20 s overall deadline; each round waits at most 200 ms before the next publish.
        long end = System.currentTimeMillis() + 20000;
        double shift = 0;
        while (!done.getAsBoolean()) {
            assertTrue("update not received on " + topic, System.currentTimeMillis() < end);
            // Shifts longitude by 1e-7 degrees each round, so every moveCamera targets a new
            // position.
            shift += 0.0000001;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.04818, 9.92050 + shift), 20f));
            // Republished every round, so a publish that arrives before the topic is synced is
            // followed by another.
            server.publish(topic, payload);
            long step = System.currentTimeMillis() + 200;
            TestServer.idleUntil(() -> done.getAsBoolean() || System.currentTimeMillis() > step, 5000);
        }
    }

    private static boolean hasBadge(MPLocation location) {
        // Iterates a copy of the icons; an icon aligned LEFT_BOTTOM counts as the badge.
        for (MarkerIcon icon : new ArrayList<>(location.getIcons())) {
            if (icon.getAlign() == MPAlign.LEFT_BOTTOM) {
                return true;
            }
        }
        return false;
    }

    private static String update(String id, String domain, long timestamp, String properties) {
        // Builds the update JSON by plain concatenation; properties is inserted as given, as a
        // JSON object.
        return "{\"id\":\"" + id + "\",\"domainType\":\"" + domain + "\",\"timestamp\":" + timestamp + ",\"properties\":" + properties + "}";
    }

    @Test
    public void occupancyReachesRoomAndBadgeUntilDisabled() {
        createMapControl();
        mapControl.enableLiveData("occupancy");
        mapControl.enableLiveData("availability");
        MPLocation room = QuadaRix.getLocationById("loc-meeting-a");
        MPLocation cafe = QuadaRix.getLocationById("loc-cafe");

        publishUntil("demo2026/bld1/flr0/loc-meeting-a/occupancy", update("loc-meeting-a", "occupancy", 1000, "{\"nrOfPeople\":3}"),
                () -> room.getLiveUpdate("occupancy") != null);
        // The payload's nrOfPeople value is what getNoOfPeople returns.
        assertEquals(3, room.getLiveUpdate("occupancy").getOccupancyProperties().getNoOfPeople());
        // The badge is drawn on a camera idle after the update.
        publishUntil("demo2026/bld1/flr0/loc-meeting-a/occupancy", update("loc-meeting-a", "occupancy", 1000, "{\"nrOfPeople\":3}"),
                () -> hasBadge(room));

        mapControl.disableLiveData("occupancy");
        // The unsubscribe goes to the broker asynchronously; give it time to get there.
        long unsubscribed = System.currentTimeMillis() + 500;
        TestServer.idleUntil(() -> System.currentTimeMillis() > unsubscribed, 5000);
        // Later timestamp and 7 people; with occupancy disabled it must not replace the 3.
        server.publish("demo2026/bld1/flr0/loc-meeting-a/occupancy", update("loc-meeting-a", "occupancy", 2000, "{\"nrOfPeople\":7}"));
        // Published after the ignored update, on a domain still enabled: once it is applied, the
        // occupancy update has had its chance.
        publishUntil("demo2026/bld1/flr0/loc-cafe/availability", update("loc-cafe", "availability", 2000, "{\"available\":true}"),
                () -> cafe.getLiveUpdate("availability") != null);
        // Still 3, so the update sent after disabling was not applied.
        assertEquals(3, room.getLiveUpdate("occupancy").getOccupancyProperties().getNoOfPeople());
    }

    @Test
    public void positionUpdateMovesLocation() {
        createMapControl();
        List<MPLocation> received = new CopyOnWriteArrayList<>();
        // The listener collects each location that receives a position update.
        mapControl.enableLiveData("position", received::add);
        MPLocation reception = QuadaRix.getLocationById("loc-reception");
        assertNotNull(reception);

        publishUntil("demo2026/bld1/flr0/loc-reception/position",
                update("loc-reception", "position", 1000, "{\"geometry\":{\"type\":\"Point\",\"coordinates\":[9.9206,57.0482]},\"floorIndex\":0}"),
                () -> !received.isEmpty());
        // GeoJSON coordinates come longitude first, so [9.9206, 57.0482] gives lat 57.0482 and lng
        // 9.9206.
        assertEquals(57.0482, reception.getPosition().getLat(), 1e-9);
        assertEquals(9.9206, reception.getPosition().getLng(), 1e-9);
        assertEquals(reception, received.get(0));
        // The map follows without a camera move: the marker is redrawn at the next position.
        server.publish("demo2026/bld1/flr0/loc-reception/position",
                update("loc-reception", "position", 2000, "{\"geometry\":{\"type\":\"Point\",\"coordinates\":[9.9203,57.0481]},\"floorIndex\":0}"));
        // Published once with no camera nudge: the marker tagged with the location id must move to
        // the new point.
        TestServer.idleUntil(() -> markerAt("loc-reception", 57.0481, 9.9203), 10000);
    }

    private boolean markerAt(String locationId, double lat, double lng) {
        // Checks only the first marker whose tag matches the location id, and gives false when no
        // tag matches.
        for (Marker marker : new ArrayList<>(googleMap.getAddedMarkers())) {
            if (locationId.equals(String.valueOf(marker.getTag()))) {
                return Math.abs(marker.getPosition().latitude - lat) < 1e-9 && Math.abs(marker.getPosition().longitude - lng) < 1e-9;
            }
        }
        return false;
    }
}
