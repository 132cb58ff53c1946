package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Types of remote resources.
 */
public enum MPUrlResourceGroupType {
    /**
     * Json, has no folder of its own.
     */
    @SerializedName("Json")
    TYPE_JSON("Json", null),

    /**
     * Images, kept in the images folder.
     */
    @SerializedName("Images")
    TYPE_IMAGES("Images", "images"),

    /**
     * External images, kept in the images folder.
     */
    @SerializedName("ExternalImages")
    TYPE_EXT_IMAGES("ExternalImages", "images"),

    /**
     * Tiles, kept in the tiles folder.
     */
    @SerializedName("Tiles")
    TYPE_TILES("Tiles", "tiles");

    @SerializedName("name")
    private final String name;

    @SerializedName("folder")
    private final String folder;

    MPUrlResourceGroupType(String name, String folder) {
        this.name = name;
        this.folder = folder;
    }

    /**
     * TYPE_JSON gives null here, so path building that appends a folder must not use it.
     */
    String getFolder() {
        return folder;
    }
}
