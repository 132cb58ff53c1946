/*
 * Checks the SDK lifecycle against the local test server: a successful load and the content it
 * exposes, user roles, language switches both direct and queued during a sync, image and tile
 * downloads, destroy, and the errors a failing endpoint or a bad key produce. Each test calls
 * TestServer.load itself, which returns the ready listener's error or null, and tearDown destroys
 * the SDK so every load starts from an unloaded state.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPTile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Start, content, user roles, language, images, tiles, destroy, and the load's error paths. */
@RunWith(RobolectricTestRunner.class)
public class QuadaRixLoadTest {

    @After
    public void tearDown() {
        QuadaRix.destroy();
    }

    @Test
    public void loadReachesReadyWithTheSolutionsContent() {
        assertNull(TestServer.load(TestServer.KEY));
        assertTrue(QuadaRix.isReady());

        MPVenue venue = QuadaRix.getVenues().getVenues().get(0);
        assertEquals("Demo Venue", venue.getName());
        MPBuilding building = QuadaRix.getBuildings().getBuildings().get(0);
        assertEquals("Main Building", building.getName());
        assertEquals(venue.getId(), building.getVenueId());
        // The building has floors 0 and 1, and index 1's display name is First floor.
        assertEquals(2, building.getFloors().size());
        assertEquals("First floor", building.getFloorByIndex(1).getDisplayName());
        assertEquals("Food & drink", QuadaRix.getCategories().getValue("food"));
        assertEquals("role-staff", QuadaRix.getUserRoles().getUserRoles().get(0).getKey());
        assertEquals(Arrays.asList("en", "da"), QuadaRix.getAvailableLanguages());
        assertEquals("Demo 2026", QuadaRix.getDataSet().getName());
        // With no role applied, the restricted Staff Lounge is missing from the locations.
        assertFalse(TestServer.names(QuadaRix.getLocations()).contains("Staff Lounge"));
    }

    @Test
    public void applyUserRolesShowsTheRestrictedRoom() {
        assertNull(TestServer.load(TestServer.KEY));
        QuadaRix.applyUserRoles(Collections.singletonList(QuadaRix.getUserRoles().getUserRole("role-staff")));
        // Applying roles refreshes the locations asynchronously, so the test polls until Staff
        // Lounge appears.
        TestServer.idleUntil(() -> TestServer.names(QuadaRix.getLocations()).contains("Staff Lounge"), 20000);
        assertEquals("role-staff", QuadaRix.getAppliedUserRoles().get(0).getKey());
    }

    @Test
    public void setLanguageReloadsContentInTheNewLanguage() {
        assertNull(TestServer.load(TestServer.KEY));
        assertTrue(QuadaRix.setLanguage("da"));
        // While the reload runs, getVenues can be null, hence the null check before reading the
        // Danish venue name.
        TestServer.idleUntil(() -> QuadaRix.isReady() && QuadaRix.getVenues() != null
                && "Demo Sted".equals(QuadaRix.getVenues().getVenues().get(0).getName()), 20000);
        assertEquals("da", QuadaRix.getLanguage());
        assertEquals("Mad og drikke", QuadaRix.getCategories().getValue("food"));
    }

    @Test
    public void languageSetDuringASyncIsAppliedOnceReady() {
        assertNull(TestServer.load(TestServer.KEY));
        boolean[] synced = {false};
        // synchronizeContent returns true when a sync starts; the callback marks its end.
        assertTrue(QuadaRix.synchronizeContent(error -> synced[0] = true));
        TestServer.idleUntil(QuadaRix::isSynchronizingContent, 10000);
        // During a sync, setLanguage returns false and keeps the request; the wait then needs the
        // sync finished, the SDK ready again and the language set to da.
        assertFalse(QuadaRix.setLanguage("da"));   // queued while syncing
        TestServer.idleUntil(() -> synced[0] && QuadaRix.isReady() && "da".equals(QuadaRix.getLanguage()), 20000);
    }

    @Test
    public void imageAndFloorTileComeFromTheServer() {
        assertNull(TestServer.load(TestServer.KEY));
        AtomicReference<Bitmap> image = new AtomicReference<>();
        QuadaRix.getImageProvider().loadImageAsync(
                "https://api.quadarix.com/images/demo2026/meeting.png", (bitmap, error) -> image.set(bitmap));
        TestServer.idleUntil(() -> image.get() != null, 20000);
        assertTrue(image.get().getWidth() > 0);

        MPVenue venue = QuadaRix.getVenues().getVenues().get(0);
        MPTileProvider tiles = new MPTileProvider(QuadaRix.getAPIKey(), venue.getTilesUrl(),
                venue.getDefaultMapStyle().getFolder(), 0, 1, false);
        // the tile holding the venue's anchor at zoom 18
        double lat = Math.toRadians(venue.getPosition().getLat());
        // Web Mercator tile index at zoom 18, with 2^18 = 262144 tiles per axis: longitude 9.92
        // gives (189.92 / 360) × 262144 ≈ 138295.5, truncated to 138295.
        int x = (int) ((venue.getPosition().getLng() + 180) / 360 * (1 << 18));
        // y uses ln(tan φ + sec φ) of the latitude in radians, scaled to the same 262144 rows
        // counted from the north.
        int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << 18));
        MPTile tile = tiles.getTile(x, y, 18);
        assertNotNull(tile);
        assertTrue(tile.getData().length > 334);
    }

    @Test
    public void destroyStopsTheSdk() {
        assertNull(TestServer.load(TestServer.KEY));
        QuadaRix.destroy();
        assertFalse(QuadaRix.isReady());
        // destroy clears the initialized flag as well as the ready flag.
        assertFalse(QuadaRix.isInitialized());
    }

    @Test
    public void failingEndpointEndsWithTheErrorOnTheReadyListener() {
        // failSync makes the categories sync endpoint answer with HTTP status 500.
        TestServer.ensureStarted().failSync("categories", 500);
        FileStore.deleteDirectory("");   // a first start: no cached copy to fall back to
        try {
            MIError error = TestServer.load(TestServer.KEY);
            assertNotNull(error);
            // The ready listener must receive an error, and its code must be 8001.
            assertEquals(8001, error.code);
        } finally {
            // The server is shared by every test in the JVM, so the finally block passes 0 for
            // that endpoint before later tests load.
            TestServer.ensureStarted().failSync("categories", 0);
        }
    }

    @Test
    public void badlyFormedOrUnknownKeyReportsTheKeyError() {
        // A well-formed but unknown key is rejected with INVALID_API_KEY and leaves the SDK not
        // ready; a key with a space, slash and § is rejected the same way.
        assertEquals(MIError.INVALID_API_KEY, TestServer.load("nosuchkey").code);
        assertFalse(QuadaRix.isReady());
        assertEquals(MIError.INVALID_API_KEY, TestServer.load("bad key/§").code);
    }

    @Test
    public void rightKeyAfterAnEmptyKeyLoads() {
        // A failed load with an empty key must not block a following load with the right key;
        // tearDown does not run between the two.
        assertEquals(MIError.INVALID_API_KEY, TestServer.load("").code);
        assertNull(TestServer.load(TestServer.KEY));
        assertEquals(TestServer.KEY, QuadaRix.getAPIKey());
        assertEquals("Demo Venue", QuadaRix.getVenues().getVenues().get(0).getName());
    }
}
