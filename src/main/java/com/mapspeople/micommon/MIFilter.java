package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * Narrows a location search. An empty id list does not filter; a list whose ids match nothing
 * lets nothing through.
 */
public final class MIFilter {

    /** Integer.MAX_VALUE: any floor. */
    final int floorIndex;
    final ArrayList<Integer> types;
    final ArrayList<Integer> groups;
    final ArrayList<Integer> locations;
    /** null: anywhere. */
    final MICoordinateBounds bounds;
    /**
     * Not clamped here: the service returns nothing for a take of zero or less and treats a
     * negative skip as zero.
     */
    final int take;
    final int skip;
    final boolean ignoreSearchableStatus;

    /**
     * @param floorIndex             the floor the locations lie on, Integer.MAX_VALUE for any
     * @param types                  type indices, any of which a location must have
     * @param groups                 group ids, one of which a location must belong to
     * @param locations              the location ids to keep
     * @param bounds                 a box the locations' bounds must intersect, or null
     * @param take                   the most results returned, after skip
     * @param skip                   how many of the ordered results to drop first
     * @param ignoreSearchableStatus also return locations that are not searchable
     */
    public MIFilter(int floorIndex, ArrayList<Integer> types, ArrayList<Integer> groups,
                    ArrayList<Integer> locations, MICoordinateBounds bounds, int take, int skip,
                    boolean ignoreSearchableStatus) {
        // Compared with a location's float floor by ==, so floor 1.5 never passes.
        this.floorIndex = floorIndex;
        // Lists are copied, so later changes to the caller's lists do not affect the filter; null
        // means no filtering on that list.
        this.types = types != null ? new ArrayList<>(types) : new ArrayList<>(0);
        this.groups = groups != null ? new ArrayList<>(groups) : new ArrayList<>(0);
        this.locations = locations != null ? new ArrayList<>(locations) : new ArrayList<>(0);
        this.bounds = bounds;
        this.take = take;
        this.skip = skip;
        this.ignoreSearchableStatus = ignoreSearchableStatus;
    }
}
