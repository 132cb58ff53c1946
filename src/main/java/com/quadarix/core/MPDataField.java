package com.quadarix.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Class describing an additional field attached to an object
 * <p>
 * The field contains a value, a text and a type.
 */
public class MPDataField {
    /**
     * Type used by the two-argument constructor.
     */
    public static final String DEFAULT_TYPE = "text";

    @SerializedName("text")
    private final String text;
    @SerializedName("value")
    private final String value;
    @SerializedName("type")
    private final String type;

    public MPDataField(String text, String value, String type) {
        this.text = text;
        this.value = value;
        this.type = type;
    }

    public MPDataField(String text, String value) {
        this.text = text;
        this.value = value;
        this.type = DEFAULT_TYPE;
    }

    /**
     * Get the fields display text
     *
     * @return text
     */
    public String getText() {
        return text;
    }

    /**
     * Get the fields type (e.g. text, number, date ,etc…)
     *
     * @return type
     */
    @Nullable
    public String getType() {
        // Null when the three-argument constructor got null or the JSON had no "type".
        return type;
    }

    /**
     * Get the fields value
     *
     * @return value
     */
    public String getValue() {
        return value;
    }

    @Override
    @NonNull
    public String toString() {

        // Field contents are only printed in developer mode.
        if (MPDebugLog.isDeveloperMode()) {
            return "text: " + text + ", value: " + value + ", type: " + type;
        } else {
            return super.toString();
        }

    }

}
