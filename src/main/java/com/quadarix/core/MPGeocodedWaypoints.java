/*
 * Holds geocoder results read from JSON with snake_case keys. With no setters, the values come
 * only from deserialization.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MPGeocodedWaypoints {
    /**
     * Each annotation maps a snake_case JSON key to its camelCase field.
     */
    @SerializedName("geocoder_status")
    private String geocoderStatus;
    @SerializedName("place_id")
    private String placeId;
    @SerializedName("types")
    private List<String> types;

    public String getGeocoderStatus() {
        return this.geocoderStatus;
    }

    public String getPlaceId() {
        return this.placeId;
    }

    public List<String> getTypes() {
        return this.types;
    }
}
