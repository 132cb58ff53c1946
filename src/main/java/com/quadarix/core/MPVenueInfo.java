/*
 * Gson-mapped localized text for a venue: its name, aliases, language and a map of extra data
 * fields, exposed through plain getters.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class MPVenueInfo {

    @SerializedName("name")
    String name;

    @SerializedName("aliases")
    String[] aliases;

    @SerializedName("language")
    String language;

    @SerializedName("fields")
    HashMap<String, MPDataField> fields;

    public String[] getAliases() {
        return aliases;
    }

    public MPDataField getField(String key) {
        // A null map or null key gives null instead of throwing, and so does a missing key.
        if (fields != null && key != null) {
            return fields.get(key);
        }

        return null;
    }

    public HashMap<String, MPDataField> getFields() { return fields; }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

}
