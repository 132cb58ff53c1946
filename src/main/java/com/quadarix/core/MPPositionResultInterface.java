package com.quadarix.core;

import android.location.Location;

/**
 * Position update data. Each optional value should be read only when its has* method returns true.
 */
public interface MPPositionResultInterface {

    /**
     * Accuracy of the result.
     * @return The accuracy signifying the reliability of the result.
     */
    float getAccuracy();

    /**
     * Will return the Android SDK Location result associated with the MPPositionResult.
     * @return null, if not set. Otherwise, the Android Location associated
     */
    Location getAndroidLocation();

    float getBearing();

    int getFloorIndex();

    /**
     * Get the MPPoint for the result.
     * @return The point.
     */
    MPPoint getPoint();

    /**
     * The provider which supplied this position. Note that this might be null, if not supplied.
     * @return the position provider.
     */
    MPPositionProvider getProvider();

    boolean hasAccuracy();

    boolean hasBearing();

    boolean hasFloor();

    /**
     * Whether this also sets hasAccuracy depends on the implementation.
     */
    void setAccuracy(float accuracy);

    void setAndroidLocation(Location location);

    void setBearing(float bearing);

    void setFloorIndex(int floorIndex);

    void setProvider(MPPositionProvider provider);
}
