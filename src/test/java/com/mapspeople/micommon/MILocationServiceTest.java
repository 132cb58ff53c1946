package com.mapspeople.micommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class MILocationServiceTest {

    private static final EnumSet<MILocationStatus> FOUND = EnumSet.of(MILocationStatus.ACTIVE, MILocationStatus.SEARCHABLE);
    private static final MIFilter ANY = filter(Integer.MAX_VALUE, new ArrayList<>(), false);

    private static MILocation location(int id, String name, List<String> aliases, List<Integer> groups,
                                       EnumSet<MILocationStatus> status, double lat, int floor) {
        ArrayList<MITextProperty> texts = new ArrayList<>(Collections.singletonList(new MITextProperty("en", "name", name)));
        MICoordinate p = new MICoordinate(lat, 12.0);
        return new MILocation(id, -1, new ArrayList<>(aliases), new ArrayList<>(groups), status, MIBaseType.ROOM,
                texts, new MIGeometry(p, new MICoordinateBounds(p, p)), floor, -1, 0, true);
    }

    private static MILocation location(int id, String name) {
        return location(id, name, Collections.emptyList(), Collections.emptyList(), FOUND, 55.0, 0);
    }

    private static MIFilter filter(int floor, ArrayList<Integer> groups, boolean ignoreSearchable) {
        return new MIFilter(floor, new ArrayList<>(), groups, new ArrayList<>(), null, Integer.MAX_VALUE, 0, ignoreSearchable);
    }

    private static MIQuery query(String text, MICoordinate near, float nearFloor, MIOrdering... orderings) {
        return new MIQuery(new ArrayList<>(Arrays.asList("name", "externalId")), text, near, nearFloor,
                new ArrayList<>(Arrays.asList(orderings)));
    }

    private static MIQuery text(String text) {
        return query(text, new MICoordinate(0, 0), Integer.MAX_VALUE);
    }

    private static MILocationService service(MILocation... locations) {
        MILocationService service = MILocationService.create();
        MIGroup toilets = new MIGroup(7, new ArrayList<>(), new ArrayList<>(Collections.singletonList(new MITextProperty("en", "name", "Toilets"))),
                EnumSet.of(MILocationStatus.ACTIVE));
        service.setGroups(new ArrayList<>(Collections.singletonList(toilets)));
        service.registerLocationSources(new ArrayList<>(Collections.singletonList(new Source(locations))));
        return service;
    }

    @Test
    public void textMatchesNameAliasAndCategoryByWordStart() {
        MILocationService service = service(
                location(1, "Meeting Room 101"),
                location(2, "Canteen", Collections.singletonList("Lunch hall"), Collections.emptyList(), FOUND, 55.0, 0),
                location(3, "WC", Collections.emptyList(), Collections.singletonList(7), FOUND, 55.0, 0));

        assertEquals(Collections.singletonList(1), service.getLocations(text("meet 101"), ANY));
        assertEquals(Collections.singletonList(2), service.getLocations(text("LUNCH"), ANY));
        assertEquals(Collections.singletonList(3), service.getLocations(text("toilet"), ANY));
        assertEquals(Collections.emptyList(), service.getLocations(text("room 102"), ANY));
    }

    @Test
    public void inactiveAndUnsearchableAreLeftOutUnlessSearchableIsIgnored() {
        MILocationService service = service(
                location(1, "Open"),
                location(2, "Hidden", Collections.emptyList(), Collections.emptyList(), EnumSet.of(MILocationStatus.ACTIVE), 55.0, 0),
                location(3, "Closed", Collections.emptyList(), Collections.emptyList(), EnumSet.of(MILocationStatus.SEARCHABLE), 55.0, 0),
                location(4, "Expired", Collections.emptyList(), Collections.emptyList(),
                        EnumSet.of(MILocationStatus.ACTIVE, MILocationStatus.SEARCHABLE, MILocationStatus.FORCEINACTIVE), 55.0, 0));

        assertEquals(Collections.singletonList(1), service.getLocations(text(""), ANY));
        assertEquals(Arrays.asList(1, 2), service.getLocations(text(""), filter(Integer.MAX_VALUE, new ArrayList<>(), true)));
    }

    @Test
    public void emptyQueryReturnsAllInIdOrderThenSkipAndTake() {
        MILocationService service = service(location(3, "C"), location(1, "A"), location(2, "B"));

        assertEquals(Arrays.asList(1, 2, 3), service.getLocations(text(""), ANY));
        MIFilter page = new MIFilter(Integer.MAX_VALUE, null, null, null, null, 1, 1, false);
        assertEquals(Collections.singletonList(2), service.getLocations(text(""), page));
    }

    @Test
    public void orderingTiesFallToNearnessAndTheNearFloorComesFirst() {
        MILocationService service = service(
                location(1, "Desk", Collections.emptyList(), Collections.emptyList(), FOUND, 55.0010, 0),
                location(2, "Bar", Collections.emptyList(), Collections.emptyList(), FOUND, 55.0020, 0),
                location(3, "Desk", Collections.emptyList(), Collections.emptyList(), FOUND, 55.0001, 0),
                location(4, "Desk", Collections.emptyList(), Collections.emptyList(), FOUND, 55.0000, 1));
        MICoordinate near = new MICoordinate(55.0, 12.0);

        assertEquals(Arrays.asList(2, 3, 1, 4),
                service.getLocations(query("", near, 0, new MIOrdering("name", false)), ANY));
        assertEquals(Arrays.asList(4, 3, 1, 2), service.getLocations(query("", near, 1), ANY));
    }

    @Test
    public void filterByFloorAndCategory() {
        MILocationService service = service(
                location(1, "WC ground", Collections.emptyList(), Collections.singletonList(7), FOUND, 55.0, 0),
                location(2, "WC first", Collections.emptyList(), Collections.singletonList(7), FOUND, 55.0, 1),
                location(3, "Office", Collections.emptyList(), Collections.emptyList(), FOUND, 55.0, 1));

        assertEquals(Collections.singletonList(2),
                service.getLocations(text(""), filter(1, new ArrayList<>(Collections.singletonList(7)), false)));
        assertEquals(Collections.emptyList(),
                service.getLocations(text(""), filter(1, new ArrayList<>(Collections.singletonList(-1)), false)));
    }

    @Test
    public void sourceUpdatesAndDeletesReachLaterQueries() {
        Source source = new Source(location(1, "Lab"));
        MILocationService service = MILocationService.create();
        service.registerLocationSources(new ArrayList<>(Collections.singletonList(source)));

        source.observer.onLocationsUpdated(Arrays.asList(location(1, "Library"), location(2, "Lab")), source);
        source.observer.onLocationsDeleted(Collections.singletonList(2), source);

        assertEquals(Collections.singletonList(1), service.getLocations(text("library"), ANY));
        assertEquals(Collections.emptyList(), service.getLocations(text("lab"), ANY));
    }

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
