package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A location as the location service knows it. Two locations are the same when their ids are.
 */
public final class MILocation {

    final int id;
    final int buildingId;
    final ArrayList<String> aliases;
    final ArrayList<Integer> groups;
    final EnumSet<MILocationStatus> status;
    final MIBaseType baseType;
    final ArrayList<MITextProperty> textProperties;
    final MIGeometry geometry;
    /**
     * A float, compared with == against the filter's int floor and the query's near floor.
     */
    final float floorIndex;
    final int poiTypeIndex;
    final int priority;
    final boolean hasBuilding;

    /**
     * @param id             the location's id, returned by queries
     * @param buildingId     the id of the building (or venue) location it lies in
     * @param aliases        other names it is found by
     * @param groups         the ids of the groups (categories) it belongs to
     * @param status         its status flags
     * @param baseType       its kind
     * @param textProperties its searchable texts (name, external id, fields)
     * @param geometry       its position and bounds
     * @param floorIndex     its floor; only meaningful when it lies in a building
     * @param poiTypeIndex   the index of its type, -1 if none
     * @param priority       the id of the source it came from
     * @param hasBuilding    whether it lies in a building
     */
    public MILocation(int id, int buildingId, ArrayList<String> aliases, ArrayList<Integer> groups,
                      EnumSet<MILocationStatus> status, MIBaseType baseType,
                      ArrayList<MITextProperty> textProperties, MIGeometry geometry, float floorIndex,
                      int poiTypeIndex, int priority, boolean hasBuilding) {
        this.id = id;
        this.buildingId = buildingId;
        // Lists are copied; an empty groups list means no group filter can let this location
        // through.
        this.aliases = aliases != null ? new ArrayList<>(aliases) : new ArrayList<>(0);
        this.groups = groups != null ? new ArrayList<>(groups) : new ArrayList<>(0);
        // A null status gives no flags, so the location is never active and never returned by a
        // search.
        this.status = status != null ? EnumSet.copyOf(status) : EnumSet.noneOf(MILocationStatus.class);
        this.baseType = baseType;
        this.textProperties = textProperties != null ? new ArrayList<>(textProperties) : new ArrayList<>(0);
        this.geometry = geometry;
        this.floorIndex = floorIndex;
        this.poiTypeIndex = poiTypeIndex;
        this.priority = priority;
        this.hasBuilding = hasBuilding;
    }

    /**
     * Only the id counts; when the service merges sources, a later source's location with the same
     * id replaces the earlier one.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MILocation && ((MILocation) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself, consistent with equals.
        return id;
    }
}
