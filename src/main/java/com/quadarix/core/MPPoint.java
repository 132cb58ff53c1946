package com.quadarix.core;

import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;

import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * GeoJSON Point (http://geojson.org)
 *
 * Longitude, latitude and optionally a floor index.
 */
public class MPPoint extends MPGeometry {

    /**
     * The unit is metres for position, and also the floor-index tolerance in equals.
     */
    public final static double EQUAL_POINT_MAX_DISTANCE = 1.0;

    /**
     * GeoJSON order: [lng, lat] or [lng, lat, floorIndex].
     */
    @SerializedName("coordinates")
    protected double[] coordinates;
    private MPLatLng latLng = null;
    private MICoordinateBounds bounds;
    private MICoordinate micoordinate;
    private Object tag;

    /**
     * Instantiates a new MPPoint
     */
    public MPPoint() {
        type = "Point";
        iType = 0;
    }

    /**
     * Instantiates a new MPPoint
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     */
    public MPPoint(double latitude, double longitude) {
        type = "Point";
        iType = 0;
        this.setLatLngCoordinates(latitude, longitude);
    }

    /**
     * Instantiates a new MPPoint
     *
     * @param lat   the lat
     * @param lng   the lng
     * @param level the level
     */
    public MPPoint(double lat, double lng, double level) {
        type = "Point";
        iType = 0;
        this.setLatLngFloorCoordinates(lat, lng, level);
    }

    /**
     * Instantiates a new MPPoint
     *
     * @param point the point
     */
    public MPPoint(MPPoint point) {
        // The copy gets its own coordinates array. The tag is shared by reference.
        super();
        type = point.getType();
        iType = point.getIType();
        tag = point.getTag();

        if(point.coordinates.length > 2) {
            this.setLatLngFloorCoordinates(point.getLat(), point.getLng(), (double) point.coordinates[2]);
        }
        else{
            this.setLatLngCoordinates(point.getLat(), point.getLng());
        }
    }

    /**
     * Instantiates a new MPPoint
     *
     * @param latLng geographic lat,lng coordinate to position this point on the map
     */
    public MPPoint(MPLatLng latLng) {
        type = "Point";
        iType = 0;
        this.setLatLngCoordinates(latLng.getLat(), latLng.getLng());
    }

    /**
     * Instantiates a new MPPoint
     *
     * @param coordinates the coordinates, format: [longitude, latitude, floor index]
     */
    public MPPoint(double[] coordinates) {
        type = "Point";
        iType = 0;
        // The array is kept as given, not copied, so outside changes to it alter this point
        // without clearing its caches.
        this.coordinates = coordinates;
        this.clearCache();
    }

    /**
     * Instantiates a new MPPoint
     *
     * @param latitude  latitude of this point
     * @param longitude longitude of this point
     * @param level     level / building floor to place this point marker at
     */
    public MPPoint(String latitude, String longitude, String level) {
        type = "Point";
        iType = 0;
        this.setLatLngFloorCoordinates(Double.parseDouble(latitude), Double.parseDouble(longitude), Double.parseDouble(level));
    }

    /**
     * Instantiates a new MPPoint
     *
     * @param location the location
     */
    public MPPoint(Location location) {
        type = "Point";
        iType = 0;
        this.setLatLngCoordinates(location.getLatitude(), location.getLongitude());
    }

    /**
     * Instantiates a new MPPoint
     *
     * @param coordinatesString Coordinates string
     */
    public MPPoint(String coordinatesString) {
        type = "Point";
        iType = 0;

        // Unlike the GeoJSON array, this string is read as "lat,lng[,level]".
        String[] elementArray = coordinatesString.split(",");
        // A string with fewer than two parts fails on Double.parseDouble or the index, whatever
        // this assert does.
        MPDebugLog.Assert(elementArray.length > 1, "elementArray not set");
        if(elementArray.length > 2) {
            this.setLatLngFloorCoordinates(Double.parseDouble(elementArray[0]), Double.parseDouble(elementArray[1]), Double.parseDouble(elementArray[2]));
        }
        else{
            this.setLatLngCoordinates(Double.parseDouble(elementArray[0]), Double.parseDouble(elementArray[1]));
        }
    }

    /**
     * Calculates angle in degrees between two MPPoints
     *
     * @param   point the destination point from which we want to calculate the angle
     * @return the angle between the two MPPoints in theta degrees
     */
    public double angleBetween(MPPoint point) {
        double lat1 = coordinates[1];
        double lng1 = coordinates[0];
        double lat2 = point.getLat();
        double lng2 = point.getLng();
        double lat1r = getRad(lat1);
        double lat2r = getRad(lat2);
        double deltalng = getRad(lng2-lng1);
        double y = (Math.sin(deltalng) * Math.cos(lat2r));
        double x = (Math.cos(lat1r) * Math.sin(lat2r) -
                Math.sin(lat1r) * Math.cos(lat2r) * Math.cos(deltalng));
        // Initial great-circle bearing. atan2 gives -180..180, which is mapped to 0..360; for
        // example, -90 becomes 270, meaning west.
        double thetaDegrees = Math.atan2(y, x) * (180.0 / Math.PI);

        double bearingDegrees = (thetaDegrees + 360) % 360;

        return bearingDegrees;
    }

    /**
     * Gets the Coordinate point in string format
     *
     * @return the Coordinate point in string format
     */
    String formatCoordinates() {
        // An invalid floor index is formatted as level 0
        if (this.getFloorIndex() == Integer.MAX_VALUE && this.coordinates.length > 2) {
            return FormatUtils.formatLatLngLevel(this.getLat(), this.getLng(), 0);

        } else {
            return this.coordinates.length > 2 ? FormatUtils.formatLatLngLevel(this.getLat(), this.getLng(), this.getFloorIndex()) : FormatUtils.formatLatLng(this.getLat(), this.getLng());
        }
    }

    final MICoordinate getMICoordinate() {
        if(micoordinate == null){
            micoordinate = new MICoordinate(this.getLat(),this.getLng());
        }
        return micoordinate;
    }

    final MICoordinateBounds getBounds() {
        if(bounds == null){
            double lat = coordinates[1];
            double lng = coordinates[0];
            bounds = new MICoordinateBounds(new MICoordinate(lat,lng),new MICoordinate(lat,lng));
        }
        return bounds;
    }

    /**
     * Calculates Haversine distance between two MPPoints in meters
     *
     * @param   point the destination point from which we want to calculate the distance
     * @return the distance between the two MPPoints in meters
     */
    public double distanceTo(MPPoint point) {
        double earthRadius = 6371000; // meters
        double lat1 = coordinates[1];
        double lng1 = coordinates[0];
        double lat2 = point.getLat();
        double lng2 = point.getLng();
        double dLat = getRad(lat2-lat1);
        double dLng = getRad(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(getRad(lat1)) * Math.cos(getRad(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        // The haversine central angle, multiplied by the mean Earth radius below.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = earthRadius * c;

        return d;
    }

    /**
     * Is equal to point
     *
     * @param point point to check
     * @return boolean if point is equal
     */
    public boolean equals(MPPoint point) {
        if (point == null) {
            return false;
        }

        boolean xy = Double.compare(GeoMath.haversineDistance(getLatLng(), point.getLatLng()), MPPoint.EQUAL_POINT_MAX_DISTANCE) < 0;
        boolean z  = Math.abs(this.getFloorIndex() - point.getFloorIndex()) < MPPoint.EQUAL_POINT_MAX_DISTANCE;
        return (xy && z);
    }

    /**
     * the Coordinates of the geometry, format: [longitude, latitude, altitude]
     *
     * @return the coordinates
     */
    public double[] getCoordinates() {
        return coordinates;
    }

    /**
     * Gets the Coordinate point in string format
     *
     * @return the Coordinate point in string format
     */
    public String getCoordinatesAsString() {
        return this.coordinates.length > 2 ? FormatUtils.formatLatLngLevel(this.getLat(), this.getLng(), this.getFloorIndex()) : FormatUtils.formatLatLng(this.getLat(), this.getLng());
    }


    /**
     * Gets the floor index of this point
     *
     * @return floor index, or Integer.MAX_VALUE if the point has no floor index
     */
    public int getFloorIndex() {
        // The floor index is truncated toward zero, so 1.9 becomes 1 and -0.5 becomes 0.
        return coordinates.length > 2 ? (int)(coordinates[2]) : Integer.MAX_VALUE;
    }

    /**
     * Gets the latitude part of this MPPoint
     *
     * @return the latitude part of this MPPoint
     */
    public double getLat() {
        return coordinates[1];
    }

    /**
     * Get the latitude/longitude coordinate for this MPPoint
     *
     * @return latitude/longitude coordinate of this MPPoint
     */
    public MPLatLng getLatLng() {
        if(null == latLng) {
            latLng = new MPLatLng(coordinates[1], coordinates[0]);
        }
        return latLng;
    }

    /**
     * Gets the longitude part of this MPPoint
     *
     * @return longitude part of this MPPoint
     */
    public double getLng() {
        return coordinates[0];
    }

    /**
     * Gets tag
     *
     * @return the tag
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Check if point is equal to MPLatLng
     *
     * @param latLng latLng to check
     * @return true if the coordinates are equal
     */
    @Override
    public boolean isInside(MPLatLng latLng) {
        // Bitwise comparison means an exact match: 0.0 and -0.0 differ, and NaN equals NaN.
        return (Double.doubleToLongBits(coordinates[1]) == Double.doubleToLongBits(latLng.getLat()) && Double.doubleToLongBits(coordinates[0]) == Double.doubleToLongBits(latLng.getLng()));
    }

    /**
     * Sets coordinates.
     *
     * @param coordinates the coordinates
     */
    public void setCoordinates(double[] coordinates) {
        this.coordinates = coordinates;
        this.clearCache();
    }

    /**
     * Sets the floor index of this MPPoint
     *
     * @param floorIndex the floor index of this MPPoint
     */
    public void setFloorIndex(double floorIndex) {
        // A 2D point is widened to [lng, lat, floor] before the floor is written.
        if (coordinates.length == 2) {
            coordinates = Arrays.copyOf(coordinates, 3);
        }
        coordinates[2] = floorIndex;
        this.clearCache();
    }

    /**
     * Sets the latitude part of this MPPoint
     *
     * @param lat the latitude part of this MPPoint
     */
    public void setLat(double lat) {
        // The array is changed in place, which affects any caller that shares it.
        coordinates[1] = lat;
        this.clearCache();
    }

    /**
     * Sets the LatLng
     *
     * @param coordinate coordinate to set
     */
    public void setLatLng(MPLatLng coordinate) {
        coordinates[1] = coordinate.getLat();
        coordinates[0] = coordinate.getLng();
        this.clearCache();
    }

    /**
     * Sets the longitude part of this MPPoint
     *
     * @param lng the longitude of this MPPoint
     */
    public void setLng(double lng) {
        coordinates[0] = lng;
        this.clearCache();
    }

    /**
     * Optional. Tag is set by developer
     *
     * @param tag the tag
     */
    public void setTag(Object tag){
        this.tag = tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if( MPDebugLog.isDeveloperMode() ) {
            return getCoordinatesAsString();
        }else{
            return super.toString();
        }
    }

    public static double getRad(double deg) {
        return deg * (Math.PI/180.0);
    }


    private void setLatLngFloorCoordinates(double lat, double lng, double floorIndex) {
        this.coordinates = new double[]{lng, lat, floorIndex};
        this.clearCache();
    }


    private void setLatLngCoordinates(double lat, double lng) {
        this.coordinates = new double[]{lng, lat};
        this.clearCache();
    }

    @Override
    void clearCache(){
        super.clearCache();
        latLng = null;
        bounds = null;
        micoordinate = null;
    }

    static class GeoJSONFeatureAdapter implements JsonSerializer<MPPoint> {

        @Override
        public JsonElement serialize(MPPoint src, Type typeOfSrc, JsonSerializationContext context) {

            JsonObject feature = new JsonObject();
            feature.addProperty("type","Feature");

            JsonObject geometry = new JsonObject();
            JsonObject properties = new JsonObject();

            geometry.addProperty("type",src.type);
            JsonArray coordinateJsonArray = new JsonArray();
            for (double coord : src.coordinates) {
                coordinateJsonArray.add(coord);
            }
            geometry.add("coordinates",coordinateJsonArray);

            feature.add("geometry",geometry);
            feature.add("properties",properties);

            return feature;
        }
    }
}
