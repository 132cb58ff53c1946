package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Class that holds metadata about a Menu.
 *
 */
public class MPMenuInfo {

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "iconUrl")
    private String iconUrl;

    @SerializedName(value = "menuImageUrl")
    private String menuImageUrl;

    @SerializedName(value = "categoryKey")
    private String categoryKey;

    /**
     * Returns the categoryKey of the current menuInfo.
     *
     * @return the categoryKey of this menuInfo
     */
    public String getCategoryKey() {
        return categoryKey;
    }

    /**
     * Returns the iconUrl of the current menuInfo.
     *
     * @return the iconUrl of this menuInfo.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Returns the menuImageUrl of the current menuInfo.
     *
     * @return the menuImageUrl of this menuInfo.
     */
    public String getMenuImageUrl() {
        return menuImageUrl;
    }

    /**
     * Returns the name of the current menuInfo.
     *
     * @return the name of this menuInfo
     */
    public String getName() {
        return name;
    }

    /**
     * Adds nothing over Object.toString(); it does not list field values.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
