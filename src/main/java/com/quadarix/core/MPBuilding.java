package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a QuadaRix building object.
 */
public class MPBuilding implements MPEntity {

    @SerializedName("administrativeId")
    private String administrativeId;

    @SerializedName("anchor")
    private MPPoint anchor;

    @SerializedName("buildingInfo")
    private MPBuildingInfo buildingInfo;

    @SerializedName("geometry")
    private MPPolygonGeometry geometry;

    /**
     * Keyed by floor index. The floors get their building id, index and admin id only when
     * initFloors runs.
     */
    @SerializedName("floors")
    private HashMap<Integer, MPFloor> floors;

    @SerializedName("defaultFloor")
    private Integer defaultFloor;

    @SerializedName("venueId")
    private String venueId;

    @SerializedName("id")
    private String id;

    @SerializedName("address")
    private String address;

    @SerializedName("status")
    private Integer status;

    @SerializedName("externalId")
    private String externalId;

    /**
     * Lazily filled from geometry by getBounds. copyFrom clears it; reset does not.
     */
    private MPLatLngBounds bounds;

    /**
     * Built once by toLocation. copyFrom clears it; reset does not.
     */
    MPLocation cachedLocation;

    /**
     * Derived from floors on first request. reset and copyFrom drop both caches so they are
     * rebuilt.
     */
    private List<MPFloor> floorList;
    private HashMap<Integer, String> floorNamesMap;

    int groupId;
    private int flags;
    private boolean floorsLoaded;

    /**
     * Integer.MAX_VALUE means "not yet computed"; any other value is returned as is.
     */
    private int initialFloorIndex = Integer.MAX_VALUE;
    /**
     * The load state occupies the two lowest bits of flags, so it holds 0 to 3.
     */
    private static final int FLAG_LS_OFFSET = 0;
    private static final int FLAG_LS_MASK = 0x03;

    MPBuilding() {
        // New buildings start in load state 1.
        setLoadState(1);
    }
    final void clearLoadState() {
        flags &= ~FLAG_LS_MASK;
    }
    final int getLoadState() {
        return ((flags >> FLAG_LS_OFFSET) & FLAG_LS_MASK);
    }
    /**
     * Only the two state bits change, and other flag bits are kept. setLoadState(5) stores 1.
     */
    final void setLoadState(int val) {
        flags &= ~FLAG_LS_MASK;
        flags |= ((val & FLAG_LS_MASK) << FLAG_LS_OFFSET);
    }

    /**
     * An empty alias array becomes null, so "no aliases" is always reported as null. buildingInfo
     * must be set.
     */
    void clearEmptyAliases() {
        if(buildingInfo.aliases != null && buildingInfo.aliases.length == 0)
            buildingInfo.aliases = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MPBuilding) {
            // Equality depends on the id content alone; every other field is ignored.
            return this.id.contentEquals(((MPBuilding) obj).id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    void clearEmptyFields() {
        if(buildingInfo.fields != null && buildingInfo.fields.isEmpty())
            buildingInfo.fields = null;
    }

    /**
     * Returns the address of this building
     * @return the address of this building
     */
    public String getAddress() {
        // Never returns null. toLocation relies on this when it tests isEmpty.
        return address == null ? "" : address;
    }

    /**
     * Returns the administrative id of this building location
     * @return the administrative id of this building location
     */
    public String getAdministrativeId() {
        return administrativeId;
    }

    /**
     * Returns the aliases of this location object.
     * @return the aliases of this location, or null if no aliases are set.
     */
    public String[] getAliases() {
        return buildingInfo.getAliases();
    }

    /**
     * Returns the anchor of this building
     * @return the anchor of this building
     */
    public MPPoint getAnchor() {
        return anchor;
    }

    /**
     * Returns the bounding box of this building.
     * @return the bounding box represented by an array of 4 double containing south-west and north-east latitudes and
     * longitudes.
     */
    public double[] getBoundingBox() {
        // Requires geometry to be set, unlike getBounds and isInside, which allow null.
        return geometry.mBbox;
    }

    /**
     * Returns the bounding box of this building.
     * @return the bounding box represented by an array of 4 double containing south-west and north-east latitudes and
     * longitudes.
     */
    public final double[] getBoundingBoxAsArray() {
        return geometry.mBbox;
    }

    /**
     * Returns the bounds of this building.
     * @return the bounds of this building
     */
    @Override
    public MPLatLngBounds getBounds() {
        // Computed once from geometry, then cached. Without geometry, null is returned and the
        // next call tries again.
        if (bounds != null) {
            return bounds;
        } else if (geometry != null) {
            bounds = geometry.getLatLngBounds();
            return bounds;
        }
        return null;
    }

    /**
     * Returns the coordinates of this building
     * @return the coordinates of this building
     */
    public double[][][] getCoordinates() {
        return geometry.mCoordinates;
    }

    /**
     * Returns the default floor of this building
     * @return the default floor of this building
     */
    public MPFloor getDefaultFloor() {
        // Goes through initFloors, so the returned floor has its building fields set.
        return defaultFloor != null ? initFloors().get(defaultFloor) : null;
    }

    public int getDefaultFloorIndex() {
        // Integer.MAX_VALUE when no default floor is given, matching the initialFloorIndex
        // sentinel.
        return defaultFloor != null ? defaultFloor : Integer.MAX_VALUE;
    }

    /**
     * Returns the external id of this building
     * @return the external id of this building
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * Get a single field from this building location by the field name.
     * @return The specified MPDataField
     */
    public MPDataField getField(final String fieldName) {
        return (buildingInfo.fields==null || fieldName==null) ? null : buildingInfo.fields.get(fieldName);
    }

    /**
     * Returns the floor at the specified index of this building
     * @param floorIndex index of the floor
     * @return the floor at the specified index or null if no floor is found
     */
    public MPFloor getFloorByIndex(final int floorIndex) {
        // Reads the raw map without calling initFloors.
        return floors.get(floorIndex);
    }

    /**
     * Returns the floor at the specified zIndex of this building
     * @param zIndex the index of the floor
     * @return the floor at the specified zIndex or null if no floor is found
     * @deprecated As of version 4.1.0, replaced by {@link #getFloorByIndex(int)}
     */
    @Deprecated(since="4.1.0")
    public MPFloor getFloorByZIndex(final int zIndex) { return getFloorByIndex(zIndex); }

    /**
     * Returns the number of unique floor indices of this building
     * @return the number of unique floor indices
     */
    public int getFloorCount() {
        return floors.size();
    }

    /**
     * Returns a list containing all floors of this building sorted in increasing zIndex order
     * @return a list containing all floors of this building sorted in increasing zIndex order
     */
    public List<MPFloor> getFloors() {
        // Sorted once with MPFloor.compareTo. The same list instance is returned until reset or
        // copyFrom.
        if(floorList == null) {
            floorList = new ArrayList<>(initFloors().values());
            Collections.sort(floorList, MPFloor::compareTo);
        }

        return floorList;
    }

    /**
     * Returns a map of integer floor indices and names.
     * @return a map of integer floor indices and names.
     */
    public HashMap<Integer, String> getFloorsIndexesNamesMap() {
        if(floorNamesMap == null) {
            HashMap<Integer, MPFloor> floorMap = initFloors();
            int numFloors = floorMap.size();
            floorNamesMap = new HashMap<>(numFloors);
            for(Map.Entry<Integer, MPFloor> entry : floorMap.entrySet())
                floorNamesMap.put(entry.getKey(), entry.getValue().getDisplayName());
        }

        return floorNamesMap;
    }

    /**
     * Returns the map of floor index to MPFloor objects for this building
     */
    HashMap<Integer, MPFloor> initFloors() {
        // Stamps each floor once, taking the floor index from its map key. reset and copyFrom
        // clear floorsLoaded so the next call stamps again.
        if(!floorsLoaded) {
            for(Map.Entry<Integer, MPFloor> entry : floors.entrySet()) {
                MPFloor floor = entry.getValue();
                int floorIndex = entry.getKey();
                floor.setBuildingId(id);
                floor.setFloorIndex(floorIndex);
                floor.setBuildingAdminID(administrativeId);
            }

            floorsLoaded = true;
        }

        return floors;
    }

    /**
     * Return the geometry of this location.
     * @return the geometry of this location.
     */
    public MPPolygonGeometry getGeometry() {
        return geometry;
    }

    /**
     * Returns the id of this building
     * @return the id of this building
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the initial floor of this building.
     * @return the initial floor of this building.
     */
    public MPFloor getInitFloor() {
        // If the initial index has no floor, for example a default floor missing from the map,
        // floor 0 is tried next.
        MPFloor floor = getFloorByIndex(getInitialFloorIndex());
        if (floor != null)
            return floor;
        if (!initFloors().isEmpty())
            return initFloors().get(0);
        return null;
    }

    /**
     * Returns the z-index of the initial floor of this building.
     *
     * @return the z-index of the initial floor of this building.
     * @deprecated As of version 4.1.0, replaced by {@link #getInitialFloorIndex()}
     */
    @Deprecated(since="4.1.0")
    public int getInitFloorZIndex() {
        return getInitialFloorIndex();
    }

    /**
     * Order is the cached value, then the default floor, then the lowest non-negative key.
     * Example: keys {-1, 2, 5} with no default give 2.
     */
    public int getInitialFloorIndex() {
        if(initialFloorIndex != Integer.MAX_VALUE)
            return initialFloorIndex;

        int zIdx = getDefaultFloorIndex();
        if(zIdx != Integer.MAX_VALUE) {
            initialFloorIndex = zIdx;
            return initialFloorIndex;
        }

        // With only negative keys the index stays Integer.MAX_VALUE, and the check below receives
        // false.
        initialFloorIndex = Integer.MAX_VALUE;
        for (Integer currentZIndex : initFloors().keySet()) {
            if (currentZIndex >= 0 && currentZIndex < initialFloorIndex) {
                initialFloorIndex = currentZIndex;
            }
        }

        Check.checkArgument(initialFloorIndex != Integer.MAX_VALUE, "Invalid value for the initial floor index: " + initialFloorIndex);
        return initialFloorIndex;
    }

    /**
     * Returns the name of this building
     * @return the name of this building
     */
    public String getName() {
        return buildingInfo.getName();
    }

    /**
     * Returns the position (MPPoint) of this building
     * @return the position (MPPoint) of this building
     */
    @Override
    public MPPoint getPosition() {
        return getAnchor();
    }

    /**
     * Returns the venue id for this building
     * @return the venue id for this building
     */
    public String getVenueId() {
        return venueId;
    }

    /**
     * Returns whether this building contains the specified floor index
     * @return true if the building contains the specified floor index, false otherwise
     */
    public boolean hasFloorIndex(final int floorIndex) {
        return floors.get(floorIndex) != null;
    }

    /**
     * Checks whether the specified point is inside this building.
     *
     * @param p the point to check
     *
     * @return true if this point is contained in the boundaries of this building, false otherwise.
     */
    public boolean isInside(final MPPoint p) {
        return (geometry != null && p != null) && geometry.isInside(p);
    }


    /**
     * @return false for MPBuilding objects
     */
    @Override
    public boolean isPoint() {
        return false;
    }

    public void setAnchor(MPPoint anchor) {
        this.anchor = anchor;
    }

    @Override
    public String toString() {
        // Floor and name details appear only in developer mode; otherwise Object.toString is used.
        if (MPDebugLog.isDeveloperMode()) {
            String buildingName = "#No Name#";
            if (buildingInfo != null) {
                buildingName = buildingInfo.getName();
            }

            StringBuilder sb = new StringBuilder();
            for(Integer index : floors.keySet()) {
                sb.append(index).append(',');
            }
            String buildingFloorIndices = sb.toString();

            StringBuilder s = new StringBuilder();
            s.append("Building{").append("administrativeId='").append(administrativeId).append('\'').append(". buildingName='")
                    .append(buildingName).append('\'').append(", defaultFloor='").append(defaultFloor).append('\'')
                    .append(", floorIndices='").append(buildingFloorIndices).append('\'').append('}');
            return s.toString();
        } else {
            return super.toString();
        }
    }

    /**
     * Converts a MPBuilding to a MPLocation
     * @return a MPLocation representation of the building
     */
    final MPLocation toLocation(String instVenue)
    {
        // Built once. On later calls instVenue is ignored and the cached location is returned.
        if(cachedLocation == null) {
            // Create the location object
            MPLocation.Builder builder = new MPLocation.Builder(this.id).setName(getName());
            builder.setCategories(Collections.singletonList("building"));
            builder.setExternalId(externalId);
            builder.setVenue(instVenue);
            builder.setGeometry(this.geometry);
            builder.setLocationType("building");
            builder.setStatus(status);
            // Building locations always get floor index 0.
            builder.setFloorIndex(0);

            String[] aliases = new String[0];
            if(this.getAliases() != null)
                aliases = this.getAliases();
            // The address becomes the last alias in a new array, so buildingInfo's aliases are not
            // altered. Example: ["A","B"] with address "X" gives ["A","B","X"].
            if(!this.getAddress().isEmpty()) {
                aliases = Arrays.copyOf(aliases, aliases.length + 1);
                aliases[aliases.length - 1] = this.getAddress();
            }
            builder.setAliases(aliases);

            cachedLocation = builder.build();
        }

        return cachedLocation;
    }

    /**
     * Clears only floor-derived state. bounds, initialFloorIndex and cachedLocation survive.
     */
    final void reset() {
        if(floorList != null) {
            floorList.clear();
            floorList = null;
        }

        floorsLoaded = false;

        if(floorNamesMap != null) {
            floorNamesMap.clear();
            floorNamesMap = null;
        }

    }

    /**
     * Copies the fetched information from another MPBuilding instance.
     *
     * @param fromBuilding The MPBuilding from which the information will be used.
     */
    void copyFrom(MPBuilding fromBuilding) {
        // id, address, status and externalId are not copied. The floors map is shared by
        // reference, and all caches and sentinels are reset so they recompute from the new data.
        administrativeId = fromBuilding.administrativeId;
        venueId = fromBuilding.venueId;
        anchor = fromBuilding.anchor;
        buildingInfo = fromBuilding.buildingInfo;
        geometry = fromBuilding.geometry;
        floors = fromBuilding.floors;
        defaultFloor = fromBuilding.defaultFloor;
        initialFloorIndex = Integer.MAX_VALUE;
        bounds = null;
        cachedLocation = null;
        floorList = null;
        floorsLoaded = false;
        floorNamesMap = null;
    }

}
