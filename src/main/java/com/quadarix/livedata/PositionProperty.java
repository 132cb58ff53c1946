/*
 * Reads a position update from the property map it wraps: getPoint walks the GeoJSON geometry down
 * to its coordinate pair, and getFloorIndex reads the floor number.
 */
package com.quadarix.livedata;

import com.quadarix.core.MPPoint;

import java.util.List;
import java.util.Map;

/**
 * Position domain: {@code "geometry": {"type":"Point","coordinates":[lng,lat]}, "floorIndex": <index>}.
 */
public class PositionProperty {

    private final Map<String, Object> properties;

    PositionProperty(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * @return the point, null when the update has no point geometry.
     */
    public MPPoint getPoint() {
        Object geometry = properties.get("geometry");
        if (!(geometry instanceof Map)) {
            return null;
        }
        Object coordinates = ((Map<?, ?>) geometry).get("coordinates");
        // Fewer than two entries gives null, and entries after the first two are ignored.
        if (!(coordinates instanceof List) || ((List<?>) coordinates).size() < 2) {
            return null;
        }
        List<?> lngLat = (List<?>) coordinates;
        // GeoJSON order is [lng, lat], so index 1 goes first: [12.5, 55.7] passes 55.7 and then
        // 12.5.
        return new MPPoint(LiveUpdate.number(lngLat.get(1)), LiveUpdate.number(lngLat.get(0)));
    }

    public int getFloorIndex() {
        return (int) LiveUpdate.number(properties.get("floorIndex"));
    }
}
