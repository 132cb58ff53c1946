package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A numeric value with its display text and time zone, from the "value", "text" and "time_zone"
 * JSON fields. Used for leg distance and duration.
 */
public class MPRouteProperty {

    @SerializedName("text")
    private String text;

    @SerializedName("time_zone")
    private String timeZone;

    @SerializedName("value")
    private float value;

    /**
     * Text and time zone stay null.
     */
    public MPRouteProperty(float value) {
        this.value = value;
    }

    /**
     * Copy constructor.
     *
     * @param copy MPRouteProperty from which the MPRouteProperty will be a copy
     */
    public MPRouteProperty(MPRouteProperty copy) {
        this.value = copy.value;
        this.text = copy.text;
        this.timeZone = copy.timeZone;
    }

    public MPRouteProperty(float value, String text, String timeZone) {
        this.value = value;
        this.text = text;
        this.timeZone = timeZone;
    }

    /**
     * Get the text.
     *
     * @return the text.
     */
    public String getText() {
        return this.text;
    }

    /**
     * Get the timeZone.
     *
     * @return the timeZone.
     */
    public String getTimeZone() {
        return this.timeZone;
    }

    /**
     * Get the value.
     *
     * @return the value.
     */
    public float getValue() {
        return this.value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public String toString() {

        return super.toString();
    }
}
