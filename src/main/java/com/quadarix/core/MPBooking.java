package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Describes a booking
 *
 */
public class MPBooking {

    /**
     * Each annotated field takes the JSON name given. "fromUtc" and "toUtc" fill the start and end
     * times.
     */
    @SerializedName("id")
    protected String mBookingID;

    @SerializedName("description")
    protected String mDescription;

    @SerializedName("toUtc")
    protected Date mEndTime;

    /**
     * Boxed, so an absent "managed" value stays null. No Builder setter exists, so only parsing or
     * copying sets it.
     */
    @SerializedName("managed")
    protected Boolean mIsManaged;

    /**
     * The only field without a serialized name. Callers resolve it from mLocationID and attach it
     * with Builder.setLocation.
     */
    protected MPLocation mLocation;

    @SerializedName("locationId")
    protected String mLocationID;

    @SerializedName("fromUtc")
    protected Date mStartTime;

    @SerializedName("inviteList")
    protected String[] mParticipants;

    @SerializedName("title")
    protected String mTitle;

    /**
     * Package-private. Outside the package, bookings come from the Builder or from JSON parsing.
     */
    MPBooking() { }

    public static class Builder {

        public Builder() {
            booking = new MPBooking();
        }
        /**
         * Wraps the given booking instead of a fresh one, so every setter changes initSrc itself
         * before build copies it.
         */
        protected Builder(final MPBooking initSrc) { booking = initSrc; }

        private final MPBooking booking;

        /**
         * Create a new MPBooking object from the how-then-what values that were set, this Builder
         * is meant to be one-off being one booking at a time.
         * @return a MPBooking object, can not be updated after built.
         */
        public MPBooking build() {
            // Shallow copy. Later setter calls on this Builder don't alter the returned booking,
            // but the Date and participant array objects are shared with it.
            return new MPBooking(booking);
        }

        protected Builder setBookingID(final String bookingId) {
            booking.mBookingID = bookingId;
            return this;
        }

        public Builder setDescription(final String description) {
            booking.mDescription = description;

            return this;
        }

        public Builder setEndTime(final Date endTime) {
            booking.mEndTime = endTime;
            return this;
        }

        public Builder setLocation(final MPLocation location) {
            booking.mLocation = location;
            // Keeps the id in step with the location. A null location clears mLocationID too.
            booking.mLocationID = (location != null) ? location.getLocationId() : null;
            return this;
        }

        public Builder setLocationID(final String locationID) {
            booking.mLocationID = locationID;
            // Drops the stored location when its id differs from the new one, so location and id
            // never disagree. A matching id keeps the location.
            if (booking.mLocation != null && !booking.mLocation.getLocationId().equals(locationID)) {
                booking.mLocation = null;
            }
            return this;
        }

        public Builder setParticipants(final String[] participants) {
            booking.mParticipants = participants;
            return this;
        }

        public Builder setStartTime(final Date startTime) {
            booking.mStartTime = startTime;
            return this;
        }

        /**
         * Sets both ends at once, with no check that start precedes end.
         */
        public Builder setTimespan(final Date startTime, final Date endTime) {
            booking.mStartTime = startTime;
            booking.mEndTime = endTime;
            return this;
        }

        public Builder setTitle(final String title) {
            booking.mTitle = title;
            return this;
        }


    }

    /**
     * Field-by-field reference copy used by Builder.build.
     */
    MPBooking(MPBooking srcBooking) {
        mBookingID = srcBooking.mBookingID;
        mLocation = srcBooking.mLocation;
        mLocationID = srcBooking.mLocationID;
        mStartTime = srcBooking.mStartTime;
        mEndTime = srcBooking.mEndTime;
        mParticipants = srcBooking.mParticipants;
        mTitle = srcBooking.mTitle;
        mDescription = srcBooking.mDescription;
        mIsManaged = srcBooking.mIsManaged;
    }

    /**
     * Try to get the booking id.<br>
     * <p><strong>Note:</strong>
     * This field is not guaranteed to be assigned a value.
     * </p>
     * @return Returns booking identifier if any.
     */
    public String getBookingID() {
        return mBookingID;
    }

    /**
     * Get user provided description for the booking,
     * @return a bookings description as set by user
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Get date and time when the booking is scheduled to end
     * @return a Date object representing the future time when this booking will end
     */
    public Date getEndTime() {
        return mEndTime;
    }

    /**
     * Returns true when the targeted booking system is configured to manage bookings on behalf of users.
     * @return True if the platform manages bookings.
     */
    public Boolean getIsManaged() {
        return mIsManaged;
    }

    /**
     * Get MPLocation for the booking
     * @return a MPLocation object representing this booking, might not be a valid value if
     * the user didn't pass this value.
     */
    public MPLocation getLocation() {
        return mLocation;
    }

    /**
     * Get location identifier
     * @return Returns location identifer.
     */
    public String getLocationID() { return mLocationID; }

    /**
     * Get included participants
     * @return Returns list of participants.
     */
    public String[] getParticipants() {
        return mParticipants;
    }

    /**
     * Get date and time when the booking is scheduled to start
     * @return a Date object representing the future time when this booking will start
     */
    public Date getStartTime() {
        return mStartTime;
    }

    /**
     * Get user provided title for the booking.
     * @return a bookings title set by user
     */
    public String getTitle() {
        return mTitle;
    }

}
