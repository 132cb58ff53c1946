// Stands in for the Mapbox Maps SDK class com.mapbox.maps.StyleObjectInfo.
package com.mapbox.maps;

/** The id and type of a layer or source in a style. */
public final class StyleObjectInfo {
    private final String id;
    private final String type;

    public StyleObjectInfo(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() { return id; }

    public String getType() { return type; }
}
