/*
 * Reads the availability flag from a live update's property map.
 */
package com.quadarix.livedata;

import java.util.Map;

/**
 * Availability domain: {@code "available": true|false}.
 */
public class AvailabilityProperty {

    private final Map<String, Object> properties;

    AvailabilityProperty(Map<String, Object> properties) {
        this.properties = properties;
    }

    public boolean isAvailable() {
        Object value = properties.get("available");
        // Booleans pass through; other values go by their text, so "TRUE" gives true and a missing
        // key ("null") gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
