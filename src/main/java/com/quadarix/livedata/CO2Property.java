package com.quadarix.livedata;

import java.util.Map;

/**
 * CO2 domain: {@code "ppm": <parts per million>}.
 */
public class CO2Property {

    private final Map<String, Object> properties;

    CO2Property(Map<String, Object> properties) {
        this.properties = properties;
    }

    public double getPPM() {
        // Missing or odd values behave as LiveUpdate.number makes them.
        return LiveUpdate.number(properties.get("ppm"));
    }
}
