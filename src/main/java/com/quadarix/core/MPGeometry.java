/*
 * Base class for GeoJSON geometries, pairing an int type code (iType) with the serialized type
 * name. The asString methods map a code to its name. getArea returns a fixed small area for shapes
 * without a surface. toGeoJSONFeature serializes through MPJsonParser once and keeps the result
 * until clearCache runs.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base of the GeoJSON geometries. iType holds the int code, type holds the serialized name.
 */
public abstract class MPGeometry {

    /**
     * Codes 0 to 6 each match the name constant of the same shape below.
     */
    public static final int TYPE_POINT = 0;
    public static final int TYPE_MULTIPOINT = 1;
    public static final int TYPE_LINESTRING = 2;
    public static final int TYPE_MULTILINESTRING = 3;
    public static final int TYPE_POLYGON = 4;
    public static final int TYPE_MULTIPOLYGON = 5;
    public static final int TYPE_GEOMETRYCOLLECTION = 6;

    /**
     * Source retention means these markers only document intended values, and the compiler
     * discards them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GeometryType {}

    public static final String POINT = "Point";
    public static final String MULTIPOINT = "MultiPoint";
    public static final String LINESTRING = "LineString";
    public static final String MULTILINESTRING = "MultiLineString";
    public static final String POLYGON = "Polygon";
    public static final String MULTIPOLYGON = "MultiPolygon";
    public static final String GEOMETRYCOLLECTION = "GeometryCollection";

    @Retention(RetentionPolicy.SOURCE)
    public @interface GeometryTypeName {}

    /**
     * Returned by getArea for every shape type that has no surface, so those shapes get a small
     * non-zero area instead of zero.
     */
    public static final float POINT_AREA = 0.5f;

    /**
     * Coordinate arrays put longitude first and latitude second, with an optional floor index
     * third. For example, {12.5, 55.7} is lng 12.5 and lat 55.7.
     */
    public static final int LNG           = 0;
    public static final int LAT           = 1;
    public static final int FLOOR_INDEX   = 2;
    /**
     * Bounding boxes are four values in the order south-west lng, south-west lat, north-east lng,
     * north-east lat.
     */
    public static final int BBOX_SW_LNG   = 0;
    public static final int BBOX_SW_LAT   = 1;
    public static final int BBOX_NE_LNG   = 2;
    public static final int BBOX_NE_LAT   = 3;

    @SerializedName("type")
    protected @GeometryTypeName String type;
    /**
     * Holds the numeric type code, which the switch statements below read instead of the type
     * string.
     */
    int iType;
    /**
     * Holds the JSON from toGeoJSONFeature; clearCache must be called after the geometry
     * changes or stale JSON is returned.
     */
    private String geoJsonCache;

    void clearCache() {
        this.geoJsonCache = null;
    }

    public float getArea() {
        switch (getIType()) {
            case TYPE_POINT:
            case TYPE_MULTIPOINT:
            case TYPE_LINESTRING:
            case TYPE_MULTILINESTRING:
            case TYPE_GEOMETRYCOLLECTION:
                return POINT_AREA;
            case TYPE_POLYGON:
            case TYPE_MULTIPOLYGON:
                return getArea();
        }
        // Reached only when iType is outside 0 to 6.
        return 0;
    }

    @GeometryType
    public int getIType() {
        return this.iType;
    }

    public @GeometryTypeName
    String getType() {
        return this.type;
    }

    public abstract boolean isInside(MPLatLng point);


    /**
     * Serializes once, then returns the cached string until clearCache() is called.
     */
    public String toGeoJSONFeature() {
        // Returns the cached JSON as-is, so callers see no geometry change made after the first
        // call until clearCache is called.
        if (null != this.geoJsonCache) {
            return this.geoJsonCache;
        }

        this.geoJsonCache = MPJsonParser.toJson(this);

        return geoJsonCache;
    }

    public @GeometryTypeName
    String asString() {
        // Starts as "Point", so TYPE_POINT simply breaks and any unknown code also yields "Point".
        String type = POINT;
        switch (this.iType) {
            case MPGeometry.TYPE_POINT:
                break;
            case MPGeometry.TYPE_MULTIPOINT:
                type = MPGeometry.MULTIPOINT;
                break;
            case MPGeometry.TYPE_LINESTRING:
                type = MPGeometry.LINESTRING;
                break;
            case MPGeometry.TYPE_MULTILINESTRING:
                type = MPGeometry.MULTILINESTRING;
                break;
            case MPGeometry.TYPE_POLYGON:
                type = MPGeometry.POLYGON;
                break;
            case MPGeometry.TYPE_MULTIPOLYGON:
                type = MPGeometry.MULTIPOLYGON;
                break;
            case MPGeometry.TYPE_GEOMETRYCOLLECTION:
                type = MPGeometry.GEOMETRYCOLLECTION;
                break;
        }
        return type;
    }

    /**
     * Gives the same mapping as the instance method, but for any code, with no geometry needed.
     * For example, 5 yields "MultiPolygon" and 42 yields "Point".
     */
    public static @GeometryTypeName
    String asString(@GeometryType int geometryType) {
        String type = POINT;
        switch (geometryType) {
            case MPGeometry.TYPE_POINT:
                break;
            case MPGeometry.TYPE_MULTIPOINT:
                type = MPGeometry.MULTIPOINT;
                break;
            case MPGeometry.TYPE_LINESTRING:
                type = MPGeometry.LINESTRING;
                break;
            case MPGeometry.TYPE_MULTILINESTRING:
                type = MPGeometry.MULTILINESTRING;
                break;
            case MPGeometry.TYPE_POLYGON:
                type = MPGeometry.POLYGON;
                break;
            case MPGeometry.TYPE_MULTIPOLYGON:
                type = MPGeometry.MULTIPOLYGON;
                break;
            case MPGeometry.TYPE_GEOMETRYCOLLECTION:
                type = MPGeometry.GEOMETRYCOLLECTION;
                break;
        }
        return type;
    }
}
