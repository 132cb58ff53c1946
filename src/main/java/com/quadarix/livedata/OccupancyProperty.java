/*
 * Reads the people count from an update's property map; absent or non-numeric values give 0, and
 * 3.9 gives 3.
 */
package com.quadarix.livedata;

import java.util.Map;

/**
 * Occupancy domain: {@code "nrOfPeople": <count>}.
 */
public class OccupancyProperty {

    private final Map<String, Object> properties;

    OccupancyProperty(Map<String, Object> properties) {
        this.properties = properties;
    }

    public int getNoOfPeople() {
        return (int) LiveUpdate.number(properties.get("nrOfPeople"));
    }
}
