/*
 * Pairs a latitude/longitude point with an integer floor number and can move through Android
 * Parcels. The parcel constructor reads data in the same order that writeToParcel writes it: the
 * superclass coordinates first, then the floor. equals and hashCode both use all three values, so
 * a floor difference alone makes two points unequal.
 */
package com.alrirex.android.sdk.resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.alrirex.android.sdk._internal.Strings;

import java.util.Objects;

public class IALatLngFloor extends IALatLng implements IALatLngFloorCompatible {

    /**
     * Android uses this to rebuild instances from a Parcel, which it does through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<IALatLngFloor> CREATOR = new Parcelable.Creator<IALatLngFloor>() {
        @Override
        public IALatLngFloor createFromParcel(Parcel in) {
            return new IALatLngFloor(in);
        }

        @Override
        public IALatLngFloor[] newArray(int size) {
            return new IALatLngFloor[size];
        }
    };

    /**
     * Any int is accepted; nothing checks its range.
     */
    public final int floor;

    /**
     * @param latLng A valid IALatLng object.
     * @param floor  A floor number.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public IALatLngFloor(IALatLng latLng, int floor) {
        // A null latLng throws NullPointerException here.
        super(latLng.latitude, latLng.longitude);
        this.floor = floor;
    }

    /**
     * @param latitude  A latitude value in degrees.
     * @param longitude A longitude value in degrees.
     * @param floor     A floor number.
     */
    public IALatLngFloor(double latitude, double longitude, int floor) {
        super(latitude, longitude);
        this.floor = floor;
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public IALatLngFloor(Parcel in) {
        // Must run before readInt, because the floor comes after the superclass data that
        // writeToParcel writes first.
        super(in);
        floor = in.readInt();
    }

    @Override
    public IALatLngFloor getLatLngFloor() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so a subclass instance never equals an IALatLngFloor, even with
        // the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        IALatLngFloor that = (IALatLngFloor) o;

        // Double.compare treats NaN as equal to NaN but 0.0 as unequal to -0.0, which matches the
        // hash below.
        return Double.compare(that.latitude, latitude) == 0 &&
                Double.compare(that.longitude, longitude) == 0 &&
                that.floor == floor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, floor);
    }

    @Override
    public String toString() {
        return Strings.newStringBuilder("IALatLngFloor{latitude=")
                .append(latitude)
                .append(", longitude=")
                .append(longitude)
                .append(", floor=")
                .append(floor)
                .append("}")
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay superclass data first, then floor, or the Parcel constructor reads
        // the wrong values.
        super.writeToParcel(dest, flags);
        dest.writeInt(floor);
    }
}
