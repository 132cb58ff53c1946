package com.quadarix.core;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

/**
 * A route point read from JSON as "lat", "lng" and "zLevel". latLng caches an MPLatLng of the two
 * coordinates.
 */
@SuppressWarnings("unused")
public class MPRouteCoordinate {
    public String label;
    @SerializedName(value = "lat")
    public double latitude;
    @SerializedName(value = "lng")
    public double longitude;
    MPLatLng latLng;
    @SerializedName(value = "zLevel")
    private double floorIndex;
    @SerializedName(value = "floor_name")
    private String floorName;

    public MPRouteCoordinate() {
    }

    public MPRouteCoordinate(double latitude, double longitude, double floorIndex) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.floorIndex = floorIndex;
    }

    public MPRouteCoordinate(MPPoint p) {

        latitude = p.getLat();
        longitude = p.getLng();
        floorIndex = p.getFloorIndex();
    }

    /**
     * Get the bearing between this point and the other point.
     *
     * @param p the second point
     * @return the bearing in degrees
     */
    public double bearing(MPRouteCoordinate p) {

        // Initial great-circle bearing from this point to p, in degrees clockwise from north.
        double latPos1 = this.latitude;
        double lngPos1 = this.longitude;
        double latPos2 = p.getLat();
        double lngPos2 = p.getLng();

        double lat1 = getRad(latPos1);
        double lat2 = getRad(latPos2);
        double dlng = getRad(lngPos2 - lngPos1);

        double y = Math.sin(dlng) * Math.cos(lat2);
        double x =
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlng);

        // atan2 gives -180 to 180 degrees. Adding 360 and taking % 360 maps that into [0, 360):
        // -90 becomes 270, 45 stays 45.
        double bearing = 360 + Math.atan2(y, x) * (180 / Math.PI);

        return bearing % 360;
    }

    public static double getRad(double deg) {

        return deg * (Math.PI / 180.0);
    }

    /**
     * Get the distance in meters to another point.
     *
     * @param p the other point
     * @return the haversine distance to the other points
     */
    public double distanceTo(MPRouteCoordinate p) {

        // earth radius in meters
        double radius = 6371000D;
        double dLat = getRad(p.getLat() - latitude);
        double dLng = getRad(p.getLng() - longitude);

        // Using the haversine formula to calculate great circle distance
        double sLat = Math.sin(dLat * 0.5);
        double sLng = Math.sin(dLng * 0.5);
        double a = Math.cos(getRad(p.latitude)) * Math.cos(getRad(latitude)) * sLng * sLng +
                sLat * sLat;
        // c is the central angle in radians, and times the earth radius it gives meters: 0.0001
        // rad is about 637 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double distance = radius * c;

        return (distance); // Meters
    }

    /**
     * Get the floor index.
     *
     * @return the floor index
     */
    public double getFloorIndex() {
        return floorIndex;
    }

    /**
     * Get the floor name.
     *
     * @return the floor name
     */
    public String getFloorName() {
        // Order of preference: the stored floor name, then the display name of the building floor
        // at this point, then the floor index as text, e.g. "2" for 2.0.
        if (floorName != null && !TextUtils.isEmpty(floorName)) {
            return floorName;
        } else if (QuadaRix.getBuildings() != null) {
            MPBuilding building = QuadaRix.getBuildings()
                    .getBuilding(getLatLng());
            if (building != null) {
                // The floor index is truncated to int, so 1.7 looks up floor 1.
                MPFloor floor = building.getFloorByIndex((int) floorIndex);
                if (floor != null && floor.getDisplayName() != null) {
                    return floor.getDisplayName();
                }
            }
        }

        return Integer.toString((int) floorIndex);
    }

    /**
     * Get the latitude.
     *
     * @return the latitude
     */
    public double getLat() {
        return latitude;
    }

    /**
     * Get the location point as a {@link MPLatLng}.
     *
     * @return location point as a {@link MPLatLng}.
     */
    public MPLatLng getLatLng() {
        // Built on first use. setLat and setLng clear it so it is rebuilt from the new values.
        if (latLng == null) {
            latLng = new MPLatLng(latitude, longitude);
        }
        return latLng;
    }

    /**
     * Get the longitude.
     *
     * @return the longitude
     */
    public double getLng() {
        return longitude;
    }

    /**
     * Get the zLevel.
     *
     * @return the zLevel
     * @deprecated use {@link MPRouteCoordinate#getFloorIndex()}
     */
    @Deprecated(since = "4.1.0")
    public double getZIndex() {
        return getFloorIndex();
    }

    public void setFloorIndex(double floorIndex) {
        this.floorIndex = floorIndex;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    /**
     * Set the latitude.
     *
     * @param latitude the latitude to set
     */
    public void setLat(double latitude) {
        this.latitude = latitude;
        latLng = null;
    }

    /**
     * Set the longitude.
     *
     * @param longitude the longitude to set
     */
    public void setLng(double longitude) {
        this.longitude = longitude;
        latLng = null;
    }

    /**
     * Set the zLevel.
     *
     * @param zLevel the zLevel to set
     * @deprecated use {@link MPRouteCoordinate#setFloorIndex(double)}
     */
    @Deprecated(since = "4.1.0")
    public void setZIndex(double zLevel) {
        setFloorIndex(zLevel);
    }

    @Override
    public String toString() {

        return super.toString();
    }
}
