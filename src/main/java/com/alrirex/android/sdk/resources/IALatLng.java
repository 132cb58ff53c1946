/*
 * Holds an immutable latitude and longitude pair that can be passed through an Android Parcel:
 * writeToParcel writes the two doubles, and CREATOR rebuilds the object with the Parcel
 * constructor, which reads them in the same order.
 */
package com.alrirex.android.sdk.resources;

import android.os.Parcel;
import android.os.Parcelable;

public class IALatLng implements Parcelable {

    public final double latitude;
    public final double longitude;

    public IALatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public IALatLng(Parcel in) {
        // Read in the order writeToParcel writes.
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<IALatLng> CREATOR = new Parcelable.Creator<IALatLng>() {
        @Override
        public IALatLng createFromParcel(Parcel in) {
            return new IALatLng(in);
        }

        @Override
        public IALatLng[] newArray(int size) {
            // Returns an array of nulls of the requested size.
            return new IALatLng[size];
        }
    };
}
