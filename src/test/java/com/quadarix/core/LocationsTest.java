/*
 * Exercises location queries against the solution loaded from the local test server: listing and
 * id lookups, word-start text search, proximity ordering, floor and category filters, an
 * app-supplied location source, and reverse geocoding. Each test runs after setUp has loaded the
 * SDK with the test key, and tearDown destroys the SDK so no roles, sources or language carry into
 * the next test. Asynchronous SDK calls become plain results by parking the callback value in an
 * AtomicReference or list and idling the main looper through TestServer.idleUntil until it
 * appears.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPGeoCodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The stand-in solution's locations as an app asks for them. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    @Before
    public void setUp() {
        // load returns the error its ready listener received, so null here means the solution
        // finished loading; every test below reads that content.
        assertNull(TestServer.load(TestServer.KEY));
    }

    @After
    public void tearDown() {
        // Destroying after each test makes the next setUp load into an unloaded SDK.
        QuadaRix.destroy();
    }

    /**
     * Runs an asynchronous location query and returns the result names in the order the SDK gave
     * them. The callback value is published through an AtomicReference and the loop waits for a
     * non-null list, so a callback carrying a null list ends in the 10 s timeout failing the test,
     * not in an empty result.
     */
    private static List<String> search(MPQuery query, MPFilter filter) {
        AtomicReference<List<MPLocation>> result = new AtomicReference<>();
        QuadaRix.getLocationsAsync(query, filter, (locations, error) -> result.set(locations));
        TestServer.idleUntil(() -> result.get() != null, 10000);
        return TestServer.names(result.get());
    }

    @Test
    public void listAndLookUp() {
        List<String> all = TestServer.names(QuadaRix.getLocations());
        assertTrue(all.containsAll(Arrays.asList("Lobby", "Meeting Room A", "Meeting Room B", "Printer", "Coffee Machine")));
        // Staff Lounge is shown to the staff role only and no roles are applied here, so it must
        // be absent.
        assertFalse(all.contains("Staff Lounge"));
        assertEquals("Cafe", QuadaRix.getLocationById("loc-cafe").getName());
        // An unknown id gives null rather than throwing.
        assertNull(QuadaRix.getLocationById("no-such-location"));
        // The expected order matches the order of the external ids passed in.
        assertEquals(Arrays.asList("Printer", "Reception"),
                TestServer.names(QuadaRix.getLocationsByExternalIds(Arrays.asList("LOC-PRINTER", "LOC-RECEPTION"))));
    }

    @Test
    public void textMatchesWordStartsOfNameAliasAndCategory() {
        // Each query word must match the start of a word in the name: "meet" and "a" pick Meeting
        // Room A alone.
        assertEquals(Collections.singletonList("Meeting Room A"), search(new MPQuery.Builder().setQuery("meet a").build(), null));
        // "Board Room" is not in any name, so this match comes from Meeting Room B's alias.
        assertEquals(Collections.singletonList("Meeting Room B"),
                search(new MPQuery.Builder().setQuery("Board Room").build(), null));
        // Matching ignores case, and DRINK reaches both locations through the food category's
        // text; Coffee Machine is expected first.
        assertEquals(Arrays.asList("Coffee Machine", "Cafe"), search(new MPQuery.Builder().setQuery("DRINK").build(), null));
        // No room has a word starting with c, so the two words together match nothing.
        assertTrue(search(new MPQuery.Builder().setQuery("room c").build(), null).isEmpty());
    }

    @Test
    public void nearPointOrdersItsFloorFirstThenByDistance() {
        // Above the cafe, on floor 1: floor 1's locations come first, each floor's nearest first.
        MPFilter filter = new MPFilter.Builder().setCategories(Arrays.asList("food", "meeting-rooms")).build();
        // The filter admits either category, so only food and meeting-room locations appear and
        // Printer is left out.
        assertEquals(Arrays.asList("Coffee Machine", "Meeting Room B", "Cafe", "Meeting Room A"),
                search(new MPQuery.Builder().setNear(new MPPoint(57.0480808, 9.9208258, 1)).build(), filter));
    }

    @Test
    public void floorAndCategoryFilter() {
        MPFilter filter = new MPFilter.Builder().setFloorIndex(1)
                .setCategories(Collections.singletonList("meeting-rooms")).build();
        // Floor and category conditions both apply: Meeting Room A shares the category but is on
        // floor 0, leaving Meeting Room B; a null query adds no text condition.
        assertEquals(Collections.singletonList("Meeting Room B"), search(null, filter));
        MPFilter unknown = new MPFilter.Builder().setCategories(Collections.singletonList("no-such-category")).build();
        // An unknown category gives an empty list, not every location.
        assertTrue(search(null, unknown).isEmpty());
    }

    @Test
    public void appLocationSourceAddedAndRemoved() {
        // One app-owned location with a fixed id, so the later getLocationById poll can find it.
        MPLocation stand = new MPLocation.Builder("popup-1").setName("Popup Stand")
                .setPosition(57.0481, 9.9205).setFloorIndex(0).setBuilding("bld1").setVenue("ven1").build();
        AppSource source = new AppSource(stand);
        List<MPLocationSourceStatus> statuses = new ArrayList<>();
        // The listener hears status changes from every source, so it keeps only this source's; ==
        // is enough because getSourceId returns an int.
        QuadaRix.addLocationSourceOnStatusChangedListener((status, sourceId) -> {
            if (sourceId == source.getSourceId()) {
                statuses.add(status);
            }
        });

        List<MIError> added = new ArrayList<>();
        // Completion is reported to added::add; the assertion below expects exactly one call.
        QuadaRix.addLocationSources(Collections.singletonList(source), added::add);
        // The source starts as INITIALISING; setting AVAILABLE after registration pushes its
        // location and new status to the observers the SDK attached.
        source.setStatus(MPLocationSourceStatus.AVAILABLE);
        // All three are awaited together, so the assertions below do not depend on which one the
        // SDK delivers first.
        TestServer.idleUntil(() -> statuses.contains(MPLocationSourceStatus.AVAILABLE)
                && QuadaRix.getLocationById("popup-1") != null && !added.isEmpty(), 10000);
        // singletonList(null) asserts a single completion call whose error was null.
        assertEquals(Collections.singletonList(null), added);
        assertEquals(Collections.singletonList("Popup Stand"), search(new MPQuery.Builder().setQuery("Popup").build(), null));

        // Removal passes a null callback, so the only way to see it finish is to poll getLocations
        // until the name is gone.
        QuadaRix.removeLocationSources(Collections.singletonList(source), null);
        TestServer.idleUntil(() -> !TestServer.names(QuadaRix.getLocations()).contains("Popup Stand"), 10000);
        // The search must drop the location as well, not only the location list.
        assertTrue(search(new MPQuery.Builder().setQuery("Popup").build(), null).isEmpty());
    }

    @Test
    public void quadaRixLocationSourceHoldsTheSolutionsLocations() {
        // The SDK's own source is also a location source, and its list includes the solution's
        // Cafe.
        assertTrue(TestServer.names(QuadaRix.getQuadaRixLocationSource().getLocations()).contains("Cafe"));
    }

    @Test
    public void reverseGeoCodeNamesRoomFloorBuildingAndVenue() {
        // inside Meeting Room B, on floor 1
        AtomicReference<MPGeoCodeResult> result = new AtomicReference<>();
        // The result reports each enclosing level in its own list; each list below is expected to
        // hold exactly one entry, from room up to venue.
        QuadaRix.reverseGeoCode(new MPPoint(57.0482875, 9.9204955, 1), result::set);
        TestServer.idleUntil(() -> result.get() != null, 10000);
        assertEquals(Collections.singletonList("Meeting Room B"), TestServer.names(result.get().getRooms()));
        assertEquals(Collections.singletonList("First floor"), TestServer.names(result.get().getFloors()));
        assertEquals(Collections.singletonList("Main Building"), TestServer.names(result.get().getBuildings()));
        assertEquals(Collections.singletonList("Demo Venue"), TestServer.names(result.get().getVenues()));
    }

    /** An app's own location source: one location, status set by the app. */
    static final class AppSource implements MPLocationSource {
        /**
         * Fixed one-element list; singletonList makes it immutable, and the same instance goes to
         * getLocations and to every observer.
         */
        private final List<MPLocation> locations;
        /**
         * Observers the SDK registers; setStatus loops over a copy, so an observer that removes
         * itself during the callback cannot disturb the iteration.
         */
        private final List<MPLocationsObserver> observers = new ArrayList<>();
        /**
         * Stays INITIALISING until the test calls setStatus.
         */
        private MPLocationSourceStatus status = MPLocationSourceStatus.INITIALISING;

        AppSource(MPLocation location) {
            locations = Collections.singletonList(location);
        }

        void setStatus(MPLocationSourceStatus status) {
            this.status = status;
            // Each observer gets the locations before the status, so by the time AVAILABLE arrives
            // the location list has already been delivered.
            for (MPLocationsObserver o : new ArrayList<>(observers)) {
                o.onLocationsUpdated(locations, this);
                o.onStatusChanged(status, this);
            }
        }

        /**
         * Fixed id; the status listener above compares against it, and MapRenderTest reuses this
         * class with the same id.
         */
        @Override public int getSourceId() { return 4711; }
        @Override public List<MPLocation> getLocations() { return locations; }
        @Override public MPLocationSourceStatus getStatus() { return status; }
        @Override public void addLocationsObserver(MPLocationsObserver observer) { observers.add(observer); }
        @Override public void removeLocationsObserver(MPLocationsObserver observer) { observers.remove(observer); }
        /**
         * Nothing to stop or clear: the list lives only in memory.
         */
        @Override public void terminate() { }
        @Override public void clearCache() { }
    }
}
