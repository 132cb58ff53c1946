package com.quadarix.core;

import com.mapspeople.micommon.MIFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Narrows a location search: by floor, map extent, categories, types, location ids, searchable
 * status, and how many results to skip and take.
 *
 * <pre>{@code
 *        MPFilter filter = new MPFilter.Builder()
 *                 .setFloorIndex(1)
 *                 .setCategories(Collections.singletonList("toilets"))
 *                 .build();
 * }</pre>
 */
public class MPFilter {

    /**
     * The location ids handed to this filter are location ranks, not id strings.
     */
    MIFilter miFilter;
    private final String logString;

    /**
     * A filter that keeps every searchable location.
     */
    public MPFilter() {
        this(new Builder());
    }

    MPFilter(Builder builder) {
        // Categories, types and location ids are resolved to the location service's ids now, so
        // a category or type unknown at this time matches nothing.
        final boolean resolve = builder.categories != null || builder.types != null || builder.locationIds != null;
        // The location service is fetched only when a list needs resolving, so a filter without
        // categories, types or ids never calls QuadaRix.getInstance().
        final LocationManager locations = resolve ? QuadaRix.getInstance().getLocationService() : null;
        final ArrayList<Integer> groups = new ArrayList<>();
        final ArrayList<Integer> types = new ArrayList<>();
        final ArrayList<Integer> ids = new ArrayList<>();
        if (builder.categories != null) {
            for (String category : builder.categories) {
                // Each given key adds exactly one entry; with no location service every entry is
                // -1.
                groups.add(locations != null ? locations.getGroupIndex(category) : -1);
            }
        }
        if (builder.types != null) {
            for (String type : builder.types) {
                types.add(locations != null ? locations.getPoiTypeIndex(type) : -1);
            }
        }
        if (builder.locationIds != null) {
            for (String id : builder.locationIds) {
                final MPLocation location = locations != null ? locations.getLocationById(id) : null;
                // An id with no matching location, or with no location service, adds -1.
                ids.add(location != null ? location.getRank() : -1);
            }
        }

        // Builder defaults pass through unchanged: floor and take Integer.MAX_VALUE, skip 0, and
        // no bounds when mapExtend is null.
        miFilter = new MIFilter(builder.floorIndex, types, groups, ids,
                builder.mapExtend != null ? builder.mapExtend.toCoordinateBounds() : null,
                builder.take, builder.skip, builder.ignoreSearchableStatus);

        final StringBuilder log = new StringBuilder();
        // Only parameters that differ from the Builder defaults are named; ignoreSearchableStatus
        // never appears in the log.
        if (builder.floorIndex != Integer.MAX_VALUE) log.append("floorIndex,");
        if (builder.mapExtend != null) log.append("mapExtend,");
        // This checks the resolved lists, so an empty list is not logged, but keys that all
        // resolved to -1 still are.
        if (!groups.isEmpty()) log.append("categories,");
        if (!types.isEmpty()) log.append("types,");
        if (!ids.isEmpty()) log.append("locations,");
        if (builder.take != Integer.MAX_VALUE) log.append("take,");
        if (builder.skip != 0) log.append("skip,");
        if (log.length() != 0) {
            // Drops the trailing comma, e.g. "floorIndex,take," becomes "floorIndex,take".
            log.deleteCharAt(log.length() - 1);
        }
        logString = log.toString();
    }

    /**
     * Returns the names of the parameters set, e.g. "floorIndex,categories", or "".
     */
    String toLogString() {
        return logString;
    }

    /**
     * Builds an {@link MPFilter}. Nothing set means no narrowing.
     */
    public static class Builder {
        /**
         * Integer.MAX_VALUE marks the floor as unset, so setting it explicitly looks the same as
         * never setting it.
         */
        private int floorIndex = Integer.MAX_VALUE;
        private MPMapExtend mapExtend;
        private List<String> categories;
        private List<String> types;
        private List<String> locationIds;
        private boolean ignoreSearchableStatus;
        private int take = Integer.MAX_VALUE;
        private int skip;

        /**
         * Keep locations on this floor only.
         */
        public Builder setFloorIndex(int floorIndex) {
            this.floorIndex = floorIndex;
            return this;
        }

        /**
         * Keep locations whose bounds intersect this extent.
         */
        public Builder setMapExtend(MPMapExtend mapExtend) {
            this.mapExtend = mapExtend;
            return this;
        }

        /**
         * Keep locations in at least one of these categories (category keys).
         */
        public Builder setCategories(List<String> categories) {
            // Copies the list so later changes to the caller's list do not reach the filter; null
            // clears the setting.
            this.categories = categories != null ? new ArrayList<>(categories) : null;
            return this;
        }

        /**
         * Keep locations of one of these types.
         */
        public Builder setTypes(List<String> types) {
            this.types = types != null ? new ArrayList<>(types) : null;
            return this;
        }

        /**
         * Keep only the locations with these ids.
         */
        public Builder setLocations(List<String> locationIds) {
            this.locationIds = locationIds != null ? new ArrayList<>(locationIds) : null;
            return this;
        }

        /**
         * Also return locations that are not searchable (default false).
         */
        public Builder setIgnoreLocationSearchableStatus(boolean ignore) {
            this.ignoreSearchableStatus = ignore;
            return this;
        }

        /**
         * Return at most this many locations.
         */
        public Builder setTake(int take) {
            this.take = take;
            return this;
        }

        /**
         * Leave out this many of the first locations.
         */
        public Builder setSkip(int skip) {
            this.skip = skip;
            return this;
        }

        /**
         * Each call makes a new filter and resolves the lists again, so one Builder can be reused.
         */
        public MPFilter build() {
            return new MPFilter(this);
        }
    }
}
