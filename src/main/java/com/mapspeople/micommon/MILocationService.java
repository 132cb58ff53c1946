package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Holds the locations of the registered sources and the groups they belong to, and answers
 * searches over them.
 * <p>
 * A search keeps the locations that are active (ACTIVE set, FORCEINACTIVE not), searchable unless
 * the filter ignores that, pass the filter, and, when the query has text, match every word of it.
 * A query word matches when a word of one of the location's texts starts with it, without case:
 * the text properties named by the query, the aliases, and the texts and aliases of the active
 * groups it belongs to. Results are ordered by the query's orderings, then by how well the text
 * matched, then by nearness to the query's point (its floor first, when one is given), then by
 * id, the highest first: venue, building and floor locations are ranked after the locations in
 * them, and a map click walks the result from its end; the filter's skip and take are applied
 * last.
 */
public final class MILocationService {

    /**
     * Any run of characters that are not letters or digits splits words: "Room A-12" gives room,
     * a, 12.
     */
    private static final Pattern WORD_SEPARATOR = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    /** How much a matched word counts, by where it was found. */
    private static final int WEIGHT_PROPERTY = 3;
    private static final int WEIGHT_ALIAS = 2;
    private static final int WEIGHT_GROUP = 1;
    /** Added when a whole text equals the query, or starts with it. */
    private static final int BONUS_EXACT = 2000;
    private static final int BONUS_PREFIX = 1000;

    private final HashMap<Integer, MIGroup> groups = new HashMap<>();
    private final LinkedHashMap<MILocationSource, LinkedHashMap<Integer, MILocation>> store = new LinkedHashMap<>();

    /**
     * Changes from a source apply under the service lock; a source not currently registered is
     * ignored.
     */
    private final MILocationsObserver observer = new MILocationsObserver() {
        @Override
        public void onLocationsUpdated(List<MILocation> locations, MILocationSource source) {
            synchronized (MILocationService.this) {
                final LinkedHashMap<Integer, MILocation> held = store.get(source);
                if (held != null && locations != null) {
                    for (MILocation location : locations) {
                        held.put(location.id, location);
                    }
                }
            }
        }

        @Override
        public void onLocationsDeleted(List<Integer> locationIds, MILocationSource source) {
            synchronized (MILocationService.this) {
                final LinkedHashMap<Integer, MILocation> held = store.get(source);
                if (held != null && locationIds != null) {
                    for (Integer id : locationIds) {
                        held.remove(id);
                    }
                }
            }
        }
    };

    private MILocationService() {
    }

    public static MILocationService create() {
        return new MILocationService();
    }

    /**
     * Replaces the known groups.
     */
    public synchronized void setGroups(ArrayList<MIGroup> newGroups) {
        groups.clear();
        if (newGroups != null) {
            for (MIGroup group : newGroups) {
                groups.put(group.id, group);
            }
        }
    }

    /**
     * Replaces the registered sources: stops observing the old ones, then takes the current
     * locations of each new one and observes it for changes.
     */
    public synchronized void registerLocationSources(ArrayList<MILocationSource> sources) {
        // Observers come off the old sources before clear, which would lose the keys needed to
        // reach them.
        for (MILocationSource old : store.keySet()) {
            old.removeLocationsObserver(observer);
        }
        store.clear();
        if (sources == null) {
            return;
        }
        for (MILocationSource source : sources) {
            // Null and repeated sources are skipped, so each is read and observed once.
            if (source == null || store.containsKey(source)) {
                continue;
            }
            final LinkedHashMap<Integer, MILocation> held = new LinkedHashMap<>();
            // Stored before observing; the observer locks this same object, so an update from
            // another thread waits until registration ends.
            store.put(source, held);
            final List<MILocation> current = source.getLocations();
            if (current != null) {
                for (MILocation location : current) {
                    held.put(location.id, location);
                }
            }
            source.addLocationsObserver(observer);
        }
    }

    /**
     * @return the ids of the matching locations, in order
     */
    public synchronized ArrayList<Integer> getLocations(MIQuery query, MIFilter filter) {
        // With no query text, words is empty and every passing location is kept with score 0.
        final String[] words = words(query != null ? query.query : "");
        // A near point of exactly (0, 0) counts as no point.
        final boolean hasNear = query != null && query.near != null
                && (query.near.getLat() != 0.0 || query.near.getLng() != 0.0);
        // A nearFloor of Integer.MAX_VALUE (as a float) means no floor.
        final boolean hasNearFloor = query != null && query.nearFloor < (float) Integer.MAX_VALUE;

        final LinkedHashMap<Integer, MILocation> all = new LinkedHashMap<>();
        // Sources merge in registration order; an id held by several sources keeps its first
        // position but takes the later source's location.
        for (LinkedHashMap<Integer, MILocation> held : store.values()) {
            all.putAll(held);
        }

        final ArrayList<Hit> hits = new ArrayList<>();
        for (MILocation location : all.values()) {
            if (!isActive(location) || !passes(location, filter)) {
                continue;
            }
            int score = 0;
            // words is non-empty only when query is non-null, so queryProperties can be read here.
            if (words.length > 0) {
                score = score(location, words, query.queryProperties);
                if (score <= 0) {
                    continue;
                }
            }
            final Hit hit = new Hit(location, score);
            if (hasNear) {
                final MICoordinate position = location.geometry != null ? location.geometry.position : null;
                // Without a position the hit sorts after all positioned ones. Without a near
                // point, distance stays 0 and offFloor stays false, so both keys tie.
                hit.distance = position != null ? distance(query.near, position) : Double.MAX_VALUE;
                // Only locations in a building can be off floor; the floors are compared with ==.
                hit.offFloor = hasNearFloor && location.hasBuilding && location.floorIndex != query.nearFloor;
            }
            hits.add(hit);
        }

        Comparator<Hit> order = (a, b) -> 0;
        if (query != null) {
            for (MIOrdering ordering : query.orderings) {
                order = order.thenComparing(byProperty(ordering));
            }
        }
        // Higher score first, then the same floor before other floors, then nearer first, then
        // higher id; the last key makes the order total.
        order = order.thenComparing((a, b) -> Integer.compare(b.score, a.score))
                .thenComparing((a, b) -> Boolean.compare(a.offFloor, b.offFloor))
                .thenComparing((a, b) -> Double.compare(a.distance, b.distance))
                .thenComparing((a, b) -> Integer.compare(b.location.id, a.location.id));
        hits.sort(order);

        // A negative skip counts as zero; a skip past the end returns nothing.
        final int skip = filter != null ? Math.max(0, filter.skip) : 0;
        // Without a filter all hits are returned; a take of zero or less returns none.
        final int take = filter != null ? filter.take : Integer.MAX_VALUE;
        final ArrayList<Integer> ids = new ArrayList<>();
        for (int i = skip; i < hits.size() && ids.size() < take; i++) {
            ids.add(hits.get(i).location.id);
        }
        return ids;
    }

    private static boolean isActive(MILocation location) {
        return location.status.contains(MILocationStatus.ACTIVE)
                && !location.status.contains(MILocationStatus.FORCEINACTIVE);
    }

    private static boolean passes(MILocation location, MIFilter filter) {
        if (filter == null) {
            return location.status.contains(MILocationStatus.SEARCHABLE);
        }
        if (!filter.ignoreSearchableStatus && !location.status.contains(MILocationStatus.SEARCHABLE)) {
            return false;
        }
        if (filter.floorIndex != Integer.MAX_VALUE && location.floorIndex != filter.floorIndex) {
            return false;
        }
        if (!filter.types.isEmpty() && !filter.types.contains(location.poiTypeIndex)) {
            return false;
        }
        if (!filter.locations.isEmpty() && !filter.locations.contains(location.id)) {
            return false;
        }
        // One shared group is enough; a location in no group fails.
        if (!filter.groups.isEmpty()) {
            boolean inGroup = false;
            for (Integer group : location.groups) {
                if (filter.groups.contains(group)) {
                    inGroup = true;
                    break;
                }
            }
            if (!inGroup) {
                return false;
            }
        }
        // A location with neither bounds nor position fails a bounds filter.
        if (filter.bounds != null) {
            final MICoordinateBounds bounds = boundsOf(location);
            return bounds != null && bounds.intersects(filter.bounds);
        }
        return true;
    }

    private static MICoordinateBounds boundsOf(MILocation location) {
        if (location.geometry == null) {
            return null;
        }
        if (location.geometry.bounds != null) {
            return location.geometry.bounds;
        }
        final MICoordinate p = location.geometry.position;
        return p != null ? new MICoordinateBounds(p, p) : null;
    }

    /**
     * 0 when a query word matches none of the location's texts; otherwise the sum, over the words,
     * of the best weight a word was found with, plus a bonus when a whole text equals the query or
     * starts with it.
     */
    private int score(MILocation location, String[] words, List<String> properties) {
        // texts and weights are parallel lists: weights.get(t) is the weight of texts.get(t).
        final ArrayList<String> texts = new ArrayList<>();
        final ArrayList<Integer> weights = new ArrayList<>();
        for (MITextProperty property : location.textProperties) {
            // Only the properties the query names count, matched by key without case; aliases and
            // active group texts always count.
            if (property.value != null && containsIgnoreCase(properties, property.key)) {
                texts.add(property.value);
                weights.add(WEIGHT_PROPERTY);
            }
        }
        for (String alias : location.aliases) {
            texts.add(alias);
            weights.add(WEIGHT_ALIAS);
        }
        for (Integer groupId : location.groups) {
            final MIGroup group = groups.get(groupId);
            if (group == null || !group.status.contains(MILocationStatus.ACTIVE)
                    || group.status.contains(MILocationStatus.FORCEINACTIVE)) {
                continue;
            }
            for (MITextProperty property : group.textProperties) {
                if (property.value != null) {
                    texts.add(property.value);
                    weights.add(WEIGHT_GROUP);
                }
            }
            for (String alias : group.aliases) {
                texts.add(alias);
                weights.add(WEIGHT_GROUP);
            }
        }

        // Example: query "meeting room" against a named text "Meeting Room A" scores 1000 for the
        // prefix plus 3 per word, 1006; a text of exactly "Meeting Room" scores 2006.
        final String whole = String.join(" ", words);
        int bonus = 0;
        final int[] best = new int[words.length];
        for (int t = 0; t < texts.size(); t++) {
            final String[] textWords = words(texts.get(t));
            final String joined = String.join(" ", textWords);
            // The bonus is the best over all texts, never a sum.
            if (joined.equals(whole)) {
                bonus = Math.max(bonus, BONUS_EXACT);
            } else if (joined.startsWith(whole)) {
                bonus = Math.max(bonus, BONUS_PREFIX);
            }
            for (int w = 0; w < words.length; w++) {
                for (String textWord : textWords) {
                    if (textWord.startsWith(words[w])) {
                        best[w] = Math.max(best[w], weights.get(t));
                        // All words of one text share its weight, so the first match is enough.
                        break;
                    }
                }
            }
        }
        int score = bonus;
        for (int b : best) {
            // Every query word must be found in some text, or the location is dropped.
            if (b == 0) {
                return 0;
            }
            score += b;
        }
        return score;
    }

    private static boolean containsIgnoreCase(List<String> list, String key) {
        if (key == null) {
            return false;
        }
        for (String s : list) {
            if (key.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static String[] words(String text) {
        if (text == null) {
            return new String[0];
        }
        // Locale.ROOT keeps lower-casing the same whatever the device language.
        final String lower = text.toLowerCase(Locale.ROOT).trim();
        if (lower.isEmpty()) {
            return new String[0];
        }
        final ArrayList<String> words = new ArrayList<>();
        for (String w : WORD_SEPARATOR.split(lower)) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words.toArray(new String[0]);
    }

    /**
     * Example, ascending: "a", "B", null; descending: "B", "a", null.
     */
    private static Comparator<Hit> byProperty(MIOrdering ordering) {
        return (a, b) -> {
            final String va = valueOf(a.location, ordering.property);
            final String vb = valueOf(b.location, ordering.property);
            if (va == null || vb == null) {
                // Missing values last, whichever the direction.
                return va == null ? (vb == null ? 0 : 1) : -1;
            }
            final int c = va.compareToIgnoreCase(vb);
            return ordering.descending ? -c : c;
        };
    }

    private static String valueOf(MILocation location, String key) {
        // The first property whose key matches without case wins.
        for (MITextProperty property : location.textProperties) {
            if (property.key != null && property.key.equalsIgnoreCase(key)) {
                return property.value;
            }
        }
        return null;
    }

    /**
     * Great-circle distance in metres.
     */
    private static double distance(MICoordinate a, MICoordinate b) {
        final double lat1 = Math.toRadians(a.getLat());
        final double lat2 = Math.toRadians(b.getLat());
        final double dLat = lat2 - lat1;
        final double dLng = Math.toRadians(b.getLng() - a.getLng());
        final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine; min guards against rounding pushing sqrt(h) above 1, where asin gives NaN.
        // Example: 0.001 degrees of latitude is about 111 m.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /**
     * distance and offFloor are set only when the query has a near point.
     */
    private static final class Hit {
        final MILocation location;
        final int score;
        double distance;
        boolean offFloor;

        Hit(MILocation location, int score) {
            this.location = location;
            this.score = score;
        }
    }
}
