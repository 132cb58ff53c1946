package com.quadarix.livedata;

import java.util.Locale;
import java.util.Map;

/**
 * Temperature domain: {@code "temperature": <degrees>, "unit": "C"|"F"} (Celsius when no unit).
 */
public class TemperatureProperty {

    private final Map<String, Object> properties;

    TemperatureProperty(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * @return the temperature with one decimal in the default locale's number format, e.g. "21.5°C".
     */
    public String getLocalizedString() {
        Object unit = properties.get("unit");
        // Any unit starting with F or f, e.g. "fahrenheit", shows F. Anything else, or no unit,
        // shows C. The number is never converted.
        String symbol = unit instanceof String && ((String) unit).toUpperCase(Locale.ROOT).startsWith("F") ? "F" : "C";
        // The default locale picks the decimal mark, e.g. 21.5 prints as "21,5°C" in a German
        // locale.
        return String.format(Locale.getDefault(), "%.1f°%s", LiveUpdate.number(properties.get("temperature")), symbol);
    }
}
