/*
 * Tests offline caching of data sets against the local TestServer: a detailed sync read back
 * offline, tiles from a full sync, sync sizes per caching scope, and a sync that keeps failing.
 * Sync progress arrives asynchronously through listeners on the singleton cache manager. The tests
 * store what they need in atomic holders and poll with await. A listener status of 2 is treated as
 * finished. For the failing set, the count of status 1 reports is checked against the number of
 * starts. Each test runs with KEY already loaded online, and offline mode is switched off again
 * afterwards.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DataSetCacheTest {

    /**
     * The same data set key the test server serves and loads.
     */
    private static final String KEY = TestServer.KEY;

    @Before
    public void loadOnline() {
        // Each test starts from an online load of KEY, and that load must return null.
        assertNull(TestServer.load(KEY));
    }

    @After
    public void goOnline() {
        // Offline mode is switched off after every test, so the next test's online load really
        // goes to the server.
        QuadaRix.setOfflineMode(false);
    }

    @Test
    public void detailedSyncThenOfflineLoadHasTheSameContent() {
        // These are the online reference sets. TreeSet makes the later equality check independent
        // of order.
        Set<String> venues = venueIds();
        Set<String> locations = locationIds();
        assertFalse(venues.isEmpty());
        assertFalse(locations.isEmpty());

        // Drop what the online load stored, so what is read offline is what the sync stored.
        FileStore.deleteDirectory(KEY);
        // Confirms that no offline data is left, so a later positive check can only come from the
        // sync.
        assertFalse(QuadaRix.checkOfflineDataAvailability());

        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        MPDataSetCache cache = manager.addDataSetWithCachingScope(KEY, MPDataSetCacheScope.DETAILED);
        cache.setScope(MPDataSetCacheScope.DETAILED);
        AtomicReference<Boolean> offlineData = new AtomicReference<>();
        // Filters on this exact cache instance and on the finished status 2.
        MPDataSetCacheSyncListener listener = (c, status) -> {
            // Read at once: the SDK resynchronises its content when its data set is synced.
            if (c == cache && status == 2) offlineData.set(QuadaRix.checkOfflineDataAvailability());
        };
        manager.addMPDataSetCacheSyncListener(listener);
        manager.synchronizeDataSets();
        await(() -> offlineData.get() != null);
        // The manager is a singleton, so the listener must be removed or it would stay attached
        // for later tests.
        manager.removeMPDataSetCacheSyncListener(listener);
        assertTrue(offlineData.get());

        // The SDK must be ready again before switching offline, or the offline reads below could
        // see partial content.
        await(QuadaRix::isReady);
        QuadaRix.setOfflineMode(true);
        // The offline reload of KEY must also return null.
        assertNull(TestServer.load(KEY));
        assertEquals(venues, venueIds());
        assertEquals(locations, locationIds());
    }

    @Test
    public void fullSyncTilesAreServedOffline() {
        MPVenue venue = QuadaRix.getVenues().getVenues().get(0);
        MPTileProvider provider = new MPTileProvider(KEY, venue.getTilesUrl(), "default", 0, 2, true);
        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        MPDataSetCache cache = manager.addDataSetWithCachingScope(KEY, MPDataSetCacheScope.FULL);
        cache.setScope(MPDataSetCacheScope.FULL);
        AtomicReference<Boolean> tilesReady = new AtomicReference<>();
        MPDataSetCacheSyncListener listener = (c, status) -> {
            // The null check keeps only the first finished report, so later repeats cannot
            // overwrite the result.
            if (c == cache && status == 2 && tilesReady.get() == null) tilesReady.set(provider.hasOfflineTiles());
        };
        manager.addMPDataSetCacheSyncListener(listener);
        // Synchronises only this cache, not every registered data set.
        manager.synchronizeDataSets(Collections.singletonList(cache));
        await(() -> tilesReady.get() != null);
        manager.removeMPDataSetCacheSyncListener(listener);
        // Finished is reported once the tiles are unpacked where getTile reads them.
        assertTrue(tilesReady.get());

        await(QuadaRix::isReady);
        QuadaRix.setOfflineMode(true);
        int z = 18;
        double lat = venue.getAnchor().getLat(), lng = venue.getAnchor().getLng();
        // Standard Web Mercator tile indices at zoom 18, where 1 << 18 = 262144 tiles per side.
        // For example, lng 0 gives (0 + 180) / 360 * 262144 = 131072.
        int x = (int) Math.floor((lng + 180) / 360 * (1 << z));
        // For example, lat 0 gives tan 0 + 1 / cos 0 = 1 and log 1 = 0, so y = (1 - 0) / 2 *
        // 262144 = 131072.
        int y = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << z));
        assertNotNull(provider.getTile(x, y, z));
        // At zoom 3 only 8 tiles exist per side, so the zoom-18 x and y do not name a real tile
        // there, and no tile is expected.
        assertNull(provider.getTile(x, y, 3));
    }

    @Test
    public void syncSizeCountsTheScopesGroups() throws Exception {
        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        MPDataSetCache cache = manager.addDataSetWithCachingScope(KEY, MPDataSetCacheScope.DETAILED);
        cache.setScope(MPDataSetCacheScope.DETAILED);
        // Measures the same cache twice, first with the DETAILED scope and then with FULL.
        long detailed = syncSize(manager, cache);
        cache.setScope(MPDataSetCacheScope.FULL);
        long full = syncSize(manager, cache);

        long tileZip;
        // Downloads the tile archive straight from the test server, just to count its bytes.
        try (InputStream in = new URL(TestServer.ensureStarted().url() + "/tiles/" + KEY + "/1/tiles.zip").openStream()) {
            tileZip = in.readAllBytes().length;
        }
        assertTrue(detailed > 0);
        // The FULL size must exceed the DETAILED size by exactly the size of that archive.
        assertEquals(tileZip, full - detailed);
    }

    @Test
    public void syncWhoseResourceListFailsNeverFinishes() {
        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        // The server has no data set under this key, so the resource list cannot be fetched.
        MPDataSetCache cache = manager.addDataSetWithCachingScope("nosuchset", MPDataSetCacheScope.BASIC);
        // Synchronized because the listener may be called from a thread other than the test's.
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
        MPDataSetCacheSyncListener listener = (c, status) -> {
            if (c == cache) statuses.add(status);
        };
        manager.addMPDataSetCacheSyncListener(listener);
        try {
            manager.synchronizeDataSets(Collections.singletonList(cache));
            // After the collection error shows up, the test waits another 500 ms so any late
            // status report can arrive.
            await(cache::hasCollectionError);
            long settled = System.currentTimeMillis() + 500;
            await(() -> System.currentTimeMillis() > settled);
            assertTrue(statuses.contains(1));
            assertFalse(statuses.contains(2));
            // The sync is started again a few times, then given up: no further starts follow.
            int starts = 1 + MPDataSetCacheManager.MAX_SYNC_RETRIES;
            // Waits for all 1 + MAX_SYNC_RETRIES start reports. After one more second, the count
            // must still be the same.
            await(() -> statuses.size() >= starts);
            long later = System.currentTimeMillis() + 1000;
            await(() -> System.currentTimeMillis() > later);
            assertEquals(starts, statuses.size());
            // A failed sync must leave both the item's timestamp and its sync size at 0.
            assertEquals(0, cache.getCacheItem().getTimestamp());
            assertEquals(0, cache.getCacheItem().getSyncSize());
        } finally {
            // Runs even if an assertion fails, so the singleton manager keeps neither the listener
            // nor the bogus cache.
            manager.removeMPDataSetCacheSyncListener(listener);
            manager.removeDataSetCache(cache);
        }
    }

    /**
     * Asks the manager for sync sizes, keeps the size of the last item reported, and returns once
     * the done callback fires. If no item size is ever reported, it returns the initial -1.
     */
    private static long syncSize(MPDataSetCacheManager manager, MPDataSetCache cache) {
        AtomicLong size = new AtomicLong(-1);
        AtomicReference<Boolean> done = new AtomicReference<>();
        manager.getSyncSizesForDataSetCaches(Collections.singletonList(cache), new MPDataSetCacheManagerSizeListener() {
            @Override public void onGettingSyncSizesWillStart() { }
            @Override public void onDataSetCacheSizeReady(MPDataSetCache c) { }
            @Override public void onDataSetCacheItemSizeReady(MPDataSetCacheItem item) { size.set(item.getSyncSize()); }
            @Override public void onGettingSyncSizesDone() { done.set(true); }
        });
        await(() -> done.get() != null);
        return size.get();
    }

    private static Set<String> venueIds() {
        Set<String> ids = new TreeSet<>();
        for (MPVenue v : QuadaRix.getVenues().getVenues()) ids.add(v.getId());
        return ids;
    }

    private static Set<String> locationIds() {
        Set<String> ids = new TreeSet<>();
        for (MPLocation l : QuadaRix.getLocations()) ids.add(l.getLocationId());
        return ids;
    }

    /**
     * Polls through TestServer.idleUntil for up to 30 seconds.
     */
    private static void await(BooleanSupplier condition) {
        TestServer.idleUntil(condition, 30000);
    }
}
