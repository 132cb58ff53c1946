package com.quadarix.core;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Enum for the different Collision Handling options available on each feature.
 */
public enum MPCollisionHandling {
    /**
     * Allow overlapping icons
     */
    @SerializedName("0")
    ALLOW_OVERLAP(0),

    /**
     * Remove label first
     */
    @SerializedName("1")
    REMOVE_LABEL_FIRST(1),

    /**
     * Remove the icon first
     */
    @SerializedName("2")
    REMOVE_ICON_FIRST(2),

    /**
     * Remove icon and label
     */
    @SerializedName("3")
    REMOVE_ICON_AND_LABEL(3);



    private final int value;

    MPCollisionHandling(int value) {
        this.value = value;
    }

    /**
     * Get the value as integer
     */
    public int getValue() {
        return value;
    }

    /**
     * Get an {@link MPCollisionHandling} based on the passed value.
     *
     * @param pValue String value
     */
    public static MPCollisionHandling fromStringValue(@NonNull String pValue) {
        // Throws NumberFormatException for text that is not an integer.
        return fromValue(Integer.parseInt(pValue));
    }

    /**
     * Get an {@link MPCollisionHandling} based on the passed value.
     *
     * @param aValue int value
     */
    public static MPCollisionHandling fromValue(final int aValue) {
        // Any value other than 0, 1 or 2, e.g. -1 or 7, falls back to REMOVE_ICON_AND_LABEL.
        switch (aValue) {
            case 0:
                return ALLOW_OVERLAP;
            case 1:
                return REMOVE_LABEL_FIRST;
            case 2:
                return REMOVE_ICON_FIRST;
            default:
                return REMOVE_ICON_AND_LABEL;
        }
    }

    /**
     * Is the passed value equal to this value.
     *
     * @param compareTo The value to compare with
     */
    public boolean ofType(final MPCollisionHandling compareTo) {
        // compareTo must not be null.
        return this.value == compareTo.getValue();
    }
}
