package com.quadarix.core;

import java.util.Date;

/**
 * Class that can be constructed for extracting bookings from the QuadaRix booking API endpoint
 *
 */
public class MPBookingsQuery {

    /**
     * There are no setters. Values come only from a Builder and are copied on build.
     */
    private QueryCriteria criteria;

    MPBookingsQuery(QueryCriteria srcCriteria) {
        criteria = srcCriteria;
    }

    public Date getEndTime() {
        return criteria.endTime;
    }

    public MPLocation getLocation() {
        return criteria.location;
    }

    /**
     * Return the user id that is specified for the query.
     * @return <code>String</code> User ID for filtering the bookings of particular user.
     */
    public String getOwnerID() {
        return criteria.ownerId;
    }

    public Date getStartTime() {
        return criteria.startTime;
    }

    public static class Builder {

        private final QueryCriteria criteria;

        public Builder() {
            criteria = new QueryCriteria();
        }

        /**
         * Create a new MPBookingsQuery object from the how-then-what values that were set prior to constructing this object.
         * If all values in the builder are null or not decided on the object retrieved will be null as well.
         * @return a MPBookingsQuery object to be used to query a QuadaRix Booking Provider backend.
         */
        public MPBookingsQuery build() {
            // Returns null only when all four values are unset. A query with neither owner nor
            // location and an incomplete time span still builds, but getBookingsUsingQuery rejects
            // it.
            if (criteria.startTime == null && criteria.endTime == null && criteria.ownerId == null && criteria.location == null) {
                return null;
            }
            // Copies the criteria so later setter calls on this Builder do not change queries
            // already built.
            return new MPBookingsQuery(new QueryCriteria(criteria));
        }

        /**
         * Sets the end time for the bookings query. Defaults to null.
         * @param endTime Booking time to query up until.
         * @return Builder instance.
         */
        public Builder setEndTime(Date endTime) {
            criteria.endTime = endTime;
            return this;
        }

        /**
         * Sets the location for the bookings query. Defaults to null.
         * @param location Booking location to query.
         * @return Builder instance.
         */
        public Builder setLocation(MPLocation location) {
            criteria.location = location;
            return this;
        }

        /**
         * Sets the id that is used to query bookings for a specific owner.
         * Defaults to null.
         * @param ownerId User ID for filtering the bookings of particular user.
         * @return Builder instance.
         */
        public Builder setOwnerId(String ownerId) {
            criteria.ownerId = ownerId;
            return this;
        }

        /**
         * Sets start time for the bookings query. Defaults to null.
         * @param startTime Booking time to query from.
         * @return Builder instance.
         */
        public Builder setStartTime(Date startTime) {
            criteria.startTime = startTime;
            return this;
        }

        /**
         * Sets both bounds at once, with no order check.
         */
        public Builder setTimespan(Date startTime, Date endTime) {
            criteria.startTime = startTime;
            criteria.endTime = endTime;
            return this;
        }
    }

    /**
     * The public fields are reachable only from this file, since the class is private.
     */
    private static class QueryCriteria {

        public Date endTime;

        public MPLocation location;

        public String ownerId;

        public Date startTime;

        public QueryCriteria() {
        }
        public QueryCriteria(QueryCriteria srcCriteria) {
            location = srcCriteria.location;
            ownerId = srcCriteria.ownerId;
            startTime = srcCriteria.startTime;
            endTime = srcCriteria.endTime;
        }
    }
}
