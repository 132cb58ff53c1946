/*
 * Reads the count from a live update's property map.
 */
package com.quadarix.livedata;

import java.util.Map;

/**
 * Count domain: {@code "count": <count>}.
 */
public class CountProperty {

    private final Map<String, Object> properties;

    CountProperty(Map<String, Object> properties) {
        this.properties = properties;
    }

    public int getCount() {
        // The int cast truncates toward zero, so 3.9 gives 3.
        return (int) LiveUpdate.number(properties.get("count"));
    }
}
