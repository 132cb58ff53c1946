/*
 * Gson form of a booking. The constructor copies the ID, location, participants, title and
 * description from an MPBooking, and passes its start and end times through HttpDateFormat with
 * the ISO8601 format name.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"unused"})
class BookingPayload {

    @SerializedName("userID")
    String userId;

    @SerializedName("id")
    String id;

    @SerializedName("locationId")
    String locationId;

    @SerializedName("fromUtc")
    String fromUtc;

    @SerializedName("toUtc")
    String toUtc;

    @SerializedName("inviteList")
    String[] inviteList;

    @SerializedName("title")
    String title;

    @SerializedName("description")
    String description;

    // userId is not set here and stays null, while inviteList refers to the booking's own
    // participants array.
    BookingPayload(MPBooking booking) {
        this.id = booking.mBookingID;
        this.locationId = booking.mLocationID;

        this.fromUtc = HttpDateFormat.formatDate(booking.mStartTime, "ISO8601");
        this.toUtc = HttpDateFormat.formatDate(booking.mEndTime, "ISO8601");

        this.inviteList = booking.mParticipants;
        this.title = booking.mTitle;
        this.description = booking.mDescription;
    }
}
