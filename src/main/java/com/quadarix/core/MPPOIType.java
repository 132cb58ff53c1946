package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Locale;

/**
 * This class represents an QuadaRix POI type
 *
 */
public class MPPOIType {
    @SerializedName("name")
    String name;
    @SerializedName("translatedName")
    String translatedName;
    @SerializedName("icon")
    String icon;
    @SerializedName("searchkeys")
    String[] searchKeys;
    @SerializedName("displayRule")
    MPImmutableDisplayRule displayRule;
    @SerializedName("fields")
    HashMap<String, MPDataField> fields;

    /**
     * Gets the DisplayRule of this POI type. See MPDisplayRule
     *
     * @return The DisplayRule
     */
    public MPImmutableDisplayRule getDisplayRule() {
        return displayRule;
    }
    /**
     * Returns the schema field by key
     * @param key the field key
     * @return MPDataField object or null if key was not found
     */
    public MPDataField getField(String key) {
        // A missing field map or a null key gives null rather than an exception.
        if (fields != null && key != null) {
            return fields.get(key);
        }
        return null;
    }

    /**
     * Returns the entire collection of schema fields
     * @return the collection of fields
     */
    public HashMap<String,MPDataField> getFields() {
        return fields;
    }

    /**
     * Return the POI type's icon
     *
     * @return The POI type's icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Gets the name of the POI type in lower case
     *
     * @return the name of the POI type
     */
    public String getName() {
        // Throws if name was not deserialised. Locale.ROOT keeps the lowercasing independent of
        // the device language.
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Gets the POI type's searchKeys
     *
     * @return The POI type's searchKeys
     */
    public String[] getSearchKeys() {
        return searchKeys;
    }

    /**
     * Gets the POI type's translated name
     *
     * @return the translated name
     */
    public String getTranslatedName() {
        return translatedName;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
