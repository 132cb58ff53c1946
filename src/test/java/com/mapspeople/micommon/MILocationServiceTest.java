/*
 * Checks which locations the location service returns for a text query and a filter. The source is
 * in memory, and its rooms all share one point and carry only an English name. Helpers build
 * locations with given status sets, filters that differ only in whether the searchable status is
 * ignored, and queries over the name and externalId fields. The service hears of changes through
 * the observer it leaves on the source. The last test therefore pushes updates and a delete
 * through that observer and then queries again.
 */
package com.mapspeople.micommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

public class MILocationServiceTest {

    /**
     * Both ACTIVE and SEARCHABLE; with the default filter a location needs both to be returned.
     */
    private static final EnumSet<MILocationStatus> FOUND = EnumSet.of(MILocationStatus.ACTIVE, MILocationStatus.SEARCHABLE);
    private static final MIFilter ANY = filter(false);

    private static MILocation location(int id, String name, EnumSet<MILocationStatus> status) {
        ArrayList<MITextProperty> texts = new ArrayList<>(Collections.singletonList(new MITextProperty("en", "name", name)));
        MICoordinate p = new MICoordinate(55.0, 12.0);
        return new MILocation(id, -1, new ArrayList<>(), new ArrayList<>(), status, MIBaseType.ROOM,
                texts, new MIGeometry(p, new MICoordinateBounds(p, p)), 0, -1, 0, true);
    }

    private static MILocation location(int id, String name) {
        return location(id, name, FOUND);
    }

    private static MIFilter filter(boolean ignoreSearchable) {
        // Wide-open limits and empty lists; the flag decides whether locations without SEARCHABLE
        // are kept, as the first test shows.
        return new MIFilter(Integer.MAX_VALUE, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null, Integer.MAX_VALUE, 0, ignoreSearchable);
    }

    private static MIQuery text(String text) {
        return new MIQuery(new ArrayList<>(Arrays.asList("name", "externalId")), text, new MICoordinate(0, 0), Integer.MAX_VALUE,
                new ArrayList<>());
    }

    private static MILocationService service(MILocation... locations) {
        MILocationService service = MILocationService.create();
        service.registerLocationSources(new ArrayList<>(Collections.singletonList(new Source(locations))));
        return service;
    }

    @Test
    public void inactiveAndUnsearchableAreLeftOutUnlessSearchableIsIgnored() {
        MILocationService service = service(
                location(1, "Open"),
                location(2, "Hidden", EnumSet.of(MILocationStatus.ACTIVE)),
                location(3, "Closed", EnumSet.of(MILocationStatus.SEARCHABLE)),
                location(4, "Expired",
                        EnumSet.of(MILocationStatus.ACTIVE, MILocationStatus.SEARCHABLE, MILocationStatus.FORCEINACTIVE)));

        // Hidden lacks SEARCHABLE, Closed lacks ACTIVE and Expired is FORCEINACTIVE, so only 1 is
        // returned. Ignoring searchable brings Hidden back but not the inactive two, and results
        // come highest id first.
        assertEquals(Collections.singletonList(1), service.getLocations(text(""), ANY));
        assertEquals(Arrays.asList(2, 1), service.getLocations(text(""), filter(true)));
    }

    @Test
    public void emptyQueryReturnsAllHighestIdFirstThenSkipAndTake() {
        MILocationService service = service(location(3, "C"), location(1, "A"), location(2, "B"));

        assertEquals(Arrays.asList(3, 2, 1), service.getLocations(text(""), ANY));
        // Skipping one and taking one out of 3, 2, 1 leaves just 2; null lists are accepted here
        // as well as empty ones.
        MIFilter page = new MIFilter(Integer.MAX_VALUE, null, null, null, null, 1, 1, false);
        assertEquals(Collections.singletonList(2), service.getLocations(text(""), page));
    }

    @Test
    public void sourceUpdatesAndDeletesReachLaterQueries() {
        Source source = new Source(location(1, "Lab"));
        MILocationService service = MILocationService.create();
        service.registerLocationSources(new ArrayList<>(Collections.singletonList(source)));

        // Renames location 1 to Library and adds 2 named Lab, then deletes 2, all reported for the
        // same source.
        source.observer.onLocationsUpdated(Arrays.asList(location(1, "Library"), location(2, "Lab")), source);
        source.observer.onLocationsDeleted(Collections.singletonList(2), source);

        // The match ignores case. The old name Lab no longer finds 1 once replaced, and 2 is gone
        // after its delete.
        assertEquals(Collections.singletonList(1), service.getLocations(text("library"), ANY));
        assertEquals(Collections.emptyList(), service.getLocations(text("lab"), ANY));
    }

    /**
     * Fixed in-memory source: it hands out its own list, always reports AVAILABLE, keeps only the
     * latest observer and uses source id 0.
     */
    private static final class Source implements MILocationSource {
        final ArrayList<MILocation> locations;
        MILocationsObserver observer;

        Source(MILocation... locations) {
            this.locations = new ArrayList<>(Arrays.asList(locations));
        }

        @Override
        public ArrayList<MILocation> getLocations() {
            return locations;
        }

        @Override
        public MILocationSourceStatus status() {
            return MILocationSourceStatus.AVAILABLE;
        }

        @Override
        public void addLocationsObserver(MILocationsObserver observer) {
            // registerLocationSources leaves its observer here, and the update test calls back
            // through this field.
            this.observer = observer;
        }

        @Override
        public void removeLocationsObserver(MILocationsObserver observer) {
            this.observer = null;
        }

        @Override
        public int sourceId() {
            return 0;
        }
    }
}
