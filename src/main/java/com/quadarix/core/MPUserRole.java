package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Information about a user role.
 */
public class MPUserRole {

    @SerializedName("id")
    private final String id;

    @SerializedName("name")
    private final String name;

    public MPUserRole(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Gets the user role's key.
     *
     * @return the user role's key.
     */
    public String getKey() {
        return id;
    }

    /**
     * Gets the user role's value.
     *
     * @return the user role's value.
     */
    public String getValue() {
        return name;
    }

    /**
     * Check equality to another MPUserRole based on its value.
     *
     * @param otherUserRole MPUserRole to compare.
     * @return true if the values of the two objects are equal.
     */
    public boolean isEqualTo(MPUserRole otherUserRole) {
        // Compares names only and ignores ids. otherUserRole must not be null.
        return isEqualTo(otherUserRole.getValue());
    }

    /**
     * Check equality to another string value, ignoring case and exchanging whitespaces with dashes.
     *
     * @param otherValue user role string value to compare.
     * @return true if the values of the two objects are equal.
     */
    public boolean isEqualTo(String otherValue) {
        // Each single space becomes a dash before a case-insensitive compare, so "Front Desk"
        // equals "front-desk". If either name is null the result is false, even when both are
        // null.
        boolean equal = false;
        if (otherValue != null && name != null)
            equal = (name.toLowerCase(Locale.ROOT).replace(" ", "-"))
                    .equalsIgnoreCase(otherValue.toLowerCase(Locale.ROOT).replace(" ", "-"));

        return equal;
    }
}
