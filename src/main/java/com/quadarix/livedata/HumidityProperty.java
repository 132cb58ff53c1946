package com.quadarix.livedata;

import java.util.Locale;
import java.util.Map;

/**
 * Humidity domain: {@code "relativeHumidity": <percent>}.
 */
public class HumidityProperty {

    private final Map<String, Object> properties;

    HumidityProperty(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * @return the relative humidity as a whole percentage, e.g. "45%".
     */
    public String getRelativeHumidityString() {
        // Rounds to a whole percent in the device locale; 45.6 gives "46%".
        return String.format(Locale.getDefault(), "%.0f%%", LiveUpdate.number(properties.get("relativeHumidity")));
    }
}
