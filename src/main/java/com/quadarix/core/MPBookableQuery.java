package com.quadarix.core;

import java.util.Date;

/**
 * The MPBookableQuery class is used to construct a query for retrieving bookable locations.
 */
public class MPBookableQuery {

    /**
     * Stores the parameters.
     */
    private QueryParams params = new QueryParams();

    /**
     * MPBookableQuery Builder class, used for constructing MPBookableQueries.
     */
    public static class Builder {

        /**
         * Each builder owns a private parameter set that build() copies, so later setter calls do
         * not change queries that were already built.
         */
        private final QueryParams params = new QueryParams();

        /**
         * Build a immutable query object based on supplied parameters.
         * @return the query built with provided parameters, or null if neither start nor end time is set.
         */
        public MPBookableQuery build(){
            // A query needs at least one time bound; start without end, or end without start, is
            // still accepted.
            if(params.startTime != null || params.endTime != null) {
                // Copying is shallow: Date and the other referenced objects are shared with the
                // builder, not cloned.
                return new MPBookableQuery(new QueryParams(params));
            }
            return null;
        }

        /**
         * Sets the query building.
         *
         * @param building Limiting the query to a specific building
         * @return The query
         */
        public Builder setBuilding(MPBuilding building) {
            this.params.building = building;
            return this;
        }

        /**
         * Sets the query category. Only locations with this category or any of it's subcategories will be returned.
         *
         * @param category Category for the query
         * @return The query
         */
        public Builder setCategory(String category) {
            this.params.category = category;
            return this;
        }

        /**
         * Start of time range where a bookable should be available. <p>
         * If neither start nor end time is set via the builder, build() returns null.
         *
         * @param startTime Start time for a query
         * @return The query
         */
        public Builder setStartTime(Date startTime) {
            this.params.startTime = startTime;
            return this;
        }

        /**
         * End of time range where a bookable should be available.<p>
         * If neither start nor end time is set via the builder, build() returns null.
         *
         * @param endTime End time for a query
         * @return The query
         */
        public Builder setEndTime(Date endTime) {
            this.params.endTime = endTime;
            return this;
        }

        /**
         * Start and end of time range where a bookable should be available.
         *
         * @param startTime the starting time
         * @param endTime the ending time
         * @return The query
         */
        public Builder setTimespan(Date startTime, Date endTime) {
            // Either value may be null; passing two nulls makes build() return null.
            this.params.startTime = startTime;
            this.params.endTime = endTime;
            return this;
        }

        /**
         * Searches for all locations where traversal is possible to from location or vice versa
         *
         * @param location Location to use as reference point when traversing a location graph
         * @return The query
         */
        public Builder setLocation(MPLocation location) {
            this.params.location = location;
            return this;
        }

        /**
         * Limiting reach to this floor if the floor is on this floorIndex.
         *
         * @param floorIndex Index of floor to limit results to
         * @return The query
         *
         */
        public Builder setFloorIndex(Integer floorIndex) {
            // Null removes the floor limit, since only the boxed Integer can express "not set".
            this.params.floorIndex = floorIndex;
            return this;
        }

        /**
         * Limiting the query to a specific type
         *
         * @param type Type of the query
         * @return The query
         */
        public Builder setLocationType(String type) {
            this.params.locationType = type;
            return this;
        }

        /**
         * Limiting the query to a specific venue
         *
         * @param venue Venue for the query
         * @return The query
         */
        public Builder setVenue(MPVenue venue) {
            this.params.venue = venue;
            return this;
        }

    }

    /**
     * Constructor used by the query builder.
     *
     * @param params internal parameters
     */
    MPBookableQuery(QueryParams params) {
        // The query stores the given parameters without copying them; the builder passes it a
        // fresh copy.
        this.params = params;
    }

    /**
     * Get the building to limit results to
     *
     * @return the building
     */
    public MPBuilding getBuilding() {
        return params.building;
    }

    /**
     * Get the category
     *
     * @return the category
     */
    public String getCategory() {
        return params.category;
    }

    /**
     * Get time to filter bookable availability
     *
     * @return the Date
     */
    public Date getEndTime() {
        return params.endTime;
    }

    /**
     * Get requested floor index.
     *
     * @return floor index, limiting results to only return locations on the specified floor.
     */
    public Integer getFloorIndex() {
        return params.floorIndex;
    }

    /**
     * Get the location that will be used as reference point when traversing the location graph
     *
     * @return the location
     */
    public MPLocation getLocation() {
        return params.location;
    }

    /**
     * Get location type to filter bookables with
     *
     * @return the name of the location type
     */
    public String getLocationType() {
        return params.locationType;
    }

    /**
     * Get Start time to filter bookable availability
     *
     * @return the Date
     */
    public Date getStartTime() {
        return params.startTime;
    }

    /**
     * Get the venue to limit results to
     *
     * @return the venue
     */
    public MPVenue getVenue() {
        return params.venue;
    }

    /**
     * Internal parameters of this query
     */
    private static class QueryParams {

        /**
         * Every field defaults to null, which means no filter on that property.
         */
        public Date startTime = null;

        public Date endTime = null;

        public MPVenue venue = null;

        public MPBuilding building = null;

        public Integer floorIndex = null;

        public MPLocation location = null;

        public String category = null;

        public String locationType = null;

        public QueryParams(){
        }

        /**
         * Copy query parameters from another instance
         *
         * @param other the parameters to copy
         */
        public QueryParams(QueryParams other){
            // A field-by-field copy; any field added to this class must also be copied here, or
            // built queries lose it.
            startTime = other.startTime;
            endTime = other.endTime;
            venue = other.venue;
            building = other.building;
            floorIndex = other.floorIndex;
            location = other.location;
            category = other.category;
            locationType = other.locationType;
        }

    }

}
