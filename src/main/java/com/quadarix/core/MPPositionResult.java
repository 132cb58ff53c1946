/*
 * Mutable position fix combining an MPPoint with an optional accuracy, bearing and floor index,
 * plus the reporting provider and an Android Location. The has-flags record which optional values
 * were actually given: constructors set them according to their parameters, and setBearing and
 * setFloorIndex set their own. Values that were never given read as 0. The floor index is held
 * both in this object and in the point, and the floor-taking constructors and setFloorIndex write
 * both.
 */
package com.quadarix.core;

import android.location.Location;

import java.util.Locale;

public class MPPositionResult implements MPPositionResultInterface {
    private MPPositionProvider provider;
    private float accuracy;
    private float bearing;
    private int floorIndex;
    private Location androidLocation;
    /**
     * Final and possibly null when the no-argument constructor is used.
     */
    private final MPPoint point;
    private boolean hasBearing;
    private boolean hasAccuracy;
    private boolean hasFloor;

    /**
     * Accuracy of the result.
     * @return The accuracy signifying the reliability of the result.
     */
    @Override
    public float getAccuracy() {
        return accuracy;
    }

    /**
     * Will return the Android SDK Location result associated with the MPPositionResult.
     * @return null, if not set. Otherwise, the Android Location associated
     */
    @Override
    public Location getAndroidLocation() {
        return androidLocation;
    }

    @Override
    public float getBearing() {
        return bearing;
    }

    @Override
    public int getFloorIndex() {
        return floorIndex;
    }

    /**
     * Get the MPPoint for the result.
     * @return The point.
     */
    @Override
    public MPPoint getPoint() {
        return point;
    }

    /**
     * The provider which supplied this position. Note that this might be null, if not supplied.
     * @return the position provider.
     */
    @Override
    public MPPositionProvider getProvider() {
        return provider;
    }

    @Override
    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    @Override
    public boolean hasBearing() {
        return hasBearing;
    }

    @Override
    public boolean hasFloor() {
        return hasFloor;
    }

    /**
     * Unlike the bearing and floor setters, this leaves hasAccuracy unchanged, so it stays false
     * on a result built without an accuracy.
     */
    @Override
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void setAndroidLocation(Location location) {
        this.androidLocation = location;
    }

    @Override
    public void setBearing(float bearing) {
        this.bearing = bearing;
        // Copies the bearing onto the Android Location only if one is already attached; a Location
        // attached later does not receive it.
        if (getAndroidLocation() != null) {
            getAndroidLocation().setBearing(bearing);
        }
        hasBearing = true;
    }

    @Override
    public void setFloorIndex(int floorIndex) {
        if (point != null){ //Keep the point's floor in sync.
            point.setFloorIndex(floorIndex);
        }
        this.floorIndex = floorIndex;
        hasFloor = true;
    }

    @Override
    public void setProvider(MPPositionProvider provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        if (MPDebugLog.isDeveloperMode()) {
            return getPoint() + String.format(Locale.ROOT, ", prob/accuracy: %.1f / %s / %s", getAccuracy(), getAndroidLocation(), getProvider());
        }
        return super.toString();
    }

    /**
     * point stays null, so getPoint returns null and setFloorIndex skips the point.
     */
    public MPPositionResult() {
        this.point = null;
        this.hasBearing = false;
        this.hasAccuracy = false;
        this.hasFloor = false;

        this.bearing = 0.0f;
        this.accuracy = 0.0f;
        this.floorIndex = 0;
        this.androidLocation = null;
    }

    public MPPositionResult(MPPoint point) {
        this.point = point;
        this.hasBearing = false;
        this.hasAccuracy = false;
        this.hasFloor = false;

        this.bearing = 0.0f;
        this.accuracy = 0.0f;
        this.floorIndex = 0;
        this.androidLocation = null;
    }

    public MPPositionResult(MPPoint point, float accuracy) {
        this(point);

        this.accuracy = accuracy;
        this.hasAccuracy = true;
    }

    /**
     * point must be non-null here, because its floor is set directly, without the null check that
     * setFloorIndex uses.
     */
    public MPPositionResult(MPPoint point, float accuracy, int floorIndex) {
        this(point);

        this.point.setFloorIndex(floorIndex);
        this.floorIndex = floorIndex;

        this.accuracy = accuracy;
        this.hasFloor = true;
        this.hasAccuracy = true;
    }

    public MPPositionResult(MPPoint point, float accuracy, float bearing) {
        this(point);

        this.accuracy = accuracy;
        this.bearing = bearing;
        this.hasBearing = true;
        this.hasAccuracy = true;
    }

    public MPPositionResult(MPPoint point, float accuracy, float bearing, int floorIndex) {
        this(point);

        this.point.setFloorIndex(floorIndex);
        this.floorIndex = floorIndex;

        this.accuracy = accuracy;
        this.bearing = bearing;
        this.hasFloor = true;
        this.hasBearing = true;
        this.hasAccuracy = true;
    }
}
