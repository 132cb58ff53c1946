package com.quadarix.livedata;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * One live update of one location in one domain, as published on the broker:
 * {@code {"id":"<locationId>","domainType":"occupancy","timestamp":<epoch ms>,"properties":{...}}}.
 * The property views read the keys of their domain from the properties.
 */
public class LiveUpdate {

    @SerializedName("id")
    private String id;
    @SerializedName("domainType")
    private String domainType;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("properties")
    private Map<String, Object> properties;

    public String getId() {
        return id;
    }

    public String getDomainType() {
        return domainType;
    }

    /**
     * Epoch milliseconds. Reads 0 when the update has no timestamp, since the field is a primitive
     * long.
     */
    public long getLastModifiedTimestamp() {
        return timestamp;
    }

    /**
     * @return the value as parsed from JSON (String, Double, Boolean, List or Map), null if absent.
     */
    public Object getLiveValueForKey(String key) {
        return properties().get(key);
    }

    /**
     * Each call wraps the same map in a new view. Views read the map itself, so they never go
     * stale.
     */
    public AvailabilityProperty getAvailabilityProperty() {
        return new AvailabilityProperty(properties());
    }

    public OccupancyProperty getOccupancyProperties() {
        return new OccupancyProperty(properties());
    }

    public PositionProperty getPositionProperty() {
        return new PositionProperty(properties());
    }

    public TemperatureProperty getTemperatureProperty() {
        return new TemperatureProperty(properties());
    }

    public CO2Property getCO2Property() {
        return new CO2Property(properties());
    }

    public HumidityProperty getHumidityProperty() {
        return new HumidityProperty(properties());
    }

    public CountProperty getCountProperty() {
        return new CountProperty(properties());
    }

    /**
     * Created on first use because the field stays null when the JSON has no properties. Absent
     * keys then read as null or 0 rather than throwing.
     */
    private Map<String, Object> properties() {
        if (properties == null) {
            properties = new HashMap<>();
        }
        return properties;
    }

    /**
     * Lenient read: a Number is used as is and a numeric String is parsed, e.g. "21.5" gives 21.5.
     * Null, other types and unparseable text all give 0.
     */
    static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
