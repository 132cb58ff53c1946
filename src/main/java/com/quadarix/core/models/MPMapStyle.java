package com.quadarix.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * One entry of a venue's "styles": the tile folder that names the style, and its display name.
 * Two styles are equal when they name the same folder.
 */
public class MPMapStyle {

    /**
     * Filled by Gson from the JSON keys; the class has no setters.
     */
    @SerializedName("folder")
    private String folder;

    @SerializedName("displayName")
    private String displayName;

    public String getFolder() {
        return folder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MPMapStyle)) {
            return false;
        }
        return Objects.equals(folder, ((MPMapStyle) o).folder);
    }

    @Override
    public int hashCode() {
        // Uses folder alone to stay consistent with equals; a null folder hashes to 0.
        return Objects.hashCode(folder);
    }
}
