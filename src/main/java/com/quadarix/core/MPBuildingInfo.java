package com.quadarix.core;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A class which describes a buildings information object
 */
public class MPBuildingInfo {

    /**
     * Left null by Gson when the data has no "fields" key.
     */
    @Nullable
    @SerializedName("fields")
    HashMap<String, MPDataField> fields;

    @Nullable
    @SerializedName("name")
    String name;

    @Nullable
    @SerializedName("aliases")
    String[] aliases;

    /**
     * Get the aliases for a building
     *
     * @return array of aliases corresponding to the {@link MPBuilding}
     */
    @Nullable
    public String[] getAliases() {
        return this.aliases;
    }

    /**
     * Get a field from the building by its fieldName
     *
     * @param fieldName the name of the field
     * @return the field with the given fields name, or null if it wasn't set to the building
     */
    @Nullable
    public MPDataField getField(String fieldName) {
        // A null map or null name yields null instead of throwing.
        return fields != null && fieldName != null ? fields.get(fieldName) : null;
    }

    /**
     * Get all fields set to this building
     * <p>
     * The fields are returned in a map where the key is the fields name
     *
     * @return map of fields corresponding to the {@link MPBuilding}
     */
    @Nullable
    public HashMap<String, MPDataField> getFields() {
        // Returns the internal map itself, so changes to it alter this object.
        return this.fields;
    }

    /**
     * Get the building name
     *
     * @return name for the {@link MPBuilding}
     */
    @Nullable
    public String getName() {
        return this.name;
    }
}
