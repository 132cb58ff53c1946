package com.quadarix.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Locale;

/**
 * The data class defining a category for an {@link MPLocation}
 */
public class MPCategory {

    @SerializedName("fields")
    HashMap<String, MPDataField> fields;

    /**
     * Retrieve the field from this category with the given name.
     *
     * @param fieldName the name of the field retrieve
     * @return a {@link MPDataField} or null if none was found
     */
    @Nullable
    public MPDataField getField(String fieldName) {
        return fields != null && fieldName != null ? fields.get(fieldName) : null;
    }

    /**
     * Get the additional fields for this category
     *
     * @return this categories' fields
     */
    @Nullable
    public HashMap<String, MPDataField> getFields() {
        return fields;
    }

    @SerializedName("key")
    String key;

    /**
     * Get the category key
     *
     * @return this categories key
     */
    @Nullable
    public String getKey() {
        return key;
    }

    int groupId;

    @Override
    @NonNull
    public String toString() {
        // Key and value are only exposed in developer mode.
        if (MPDebugLog.isDeveloperMode()) {
            return key + " - " + value;
        } else {
            return super.toString();
        }
    }

    /**
     * Checks whether the given category object has the same category value as this one.
     *
     * @param bCategory The category to compare against.
     * @return True if the value is the same, false otherwise.
     */
    public boolean isEqualTo(MPCategory bCategory) {
        // bCategory must not be null; only values are compared, keys are ignored.
        return isEqualTo(bCategory.value);
    }

    /**
     * Checks whether the given category value is the same as this category's value,
     * ignoring case and treating spaces as '-'.
     *
     * @param bValue The category value to compare against.
     * @return True if the values are the same, false otherwise.
     */
    public boolean isEqualTo(String bValue) {
        // Both sides are lower-cased and spaces turned into '-', so "Meeting Room" equals
        // "meeting-room". A null argument gives false; this category's own value must not be null.
        return bValue != null ? bValue.toLowerCase(Locale.ROOT).replace(" ", "-").equalsIgnoreCase(value.toLowerCase(Locale.ROOT).replace(" ", "-")) : false;
    }

    /**
     * Get the category value
     *
     * @return this categories' value
     */
    @Nullable
    public String getValue() {
        return value;
    }

    @SerializedName("value")
    String value;

}
