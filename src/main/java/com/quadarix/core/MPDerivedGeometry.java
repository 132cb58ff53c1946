package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A geometry derived from a location or floor on the backend: a wall band, an extrusion or a
 * floor plan, read from the derived-geometry list.
 */
class MPDerivedGeometry {

    /**
     * The id of the location (walls, extrusions) or floor (floor plans) it was derived from
     */
    @SerializedName("id")
    String id;

    /**
     * "wall", "extrusion" or "floorplan"
     */
    @SerializedName("type")
    String type;

    /**
     * Gson leaves this null when the JSON has no "geometry" field. The same holds for id and type.
     */
    @SerializedName("geometry")
    MPGeometry geometry;
}
