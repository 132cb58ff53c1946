/*
 * Plain Gson data holder for one location. Each field is filled from the JSON key named in its
 * SerializedName annotation, and keys missing from the JSON leave the field null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A "dto" class holding Location data for JSON (de)serialization
 * MPLocation(DTO)
 */
class LocationDto {
    @SerializedName("name")         String name;
    @SerializedName("aliases")      String[] aliases;
    @SerializedName("categories")   HashMap<String, String> categories;
    @SerializedName("floor")        String floor;
    @SerializedName("floorName")    String floorName;
    @SerializedName("building")     String building;
    @SerializedName("venue")        String venue;
    @SerializedName("displayRule")  MPImmutableDisplayRule displayRule;
    @SerializedName("type")         String type;
    @SerializedName("description")  String description;
    @SerializedName("externalId")   String externalId;
    /**
     * Boxed types keep absent values apart from zero or false.
     */
    @SerializedName("activeFrom")   Long activeFrom;
    @SerializedName("activeTo")     Long activeTo;
    /**
     * Contact and data fields are separate keyed maps of MPDataField, read from two different JSON
     * objects.
     */
    @SerializedName("contact")      HashMap<String,MPDataField> contactFields;
    @SerializedName("fields")       HashMap<String,MPDataField> dataFields;
    @SerializedName("imageURL")     String imageUrl;
    @SerializedName("locationType") String locationType;
    @SerializedName("anchor")       MPPoint anchor;
    @SerializedName("bookable")     Boolean bookable;
    @SerializedName("status")       Integer status;
    /**
     * Set in code only; "cluster" marks the stand-in location of a cluster.
     */
    transient String category;
}
