package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPMapStyle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * {@link MPVenue} represents a venue object in the QuadaRix SDK.
 * It carries properties such as name, anchor point and geometry.
 */
public class MPVenue implements MPEntity {

    @SerializedName("id")
    private String id;

    /**
     * The JSON "name" key holds the administrative id. The display name comes from venueInfo.
     */
    @SerializedName("name")
    private String administrativeId;

    @SerializedName("anchor")
    private MPPoint anchor;

    @SerializedName("status")
    private Integer status;

    @SerializedName("venueInfo")
    private MPVenueInfo venueInfo;

    @SerializedName("geometry")
    private MPPolygonGeometry geometry;

    @SerializedName("floorNames")
    private HashMap<String,String> floorNames;

    @SerializedName("defaultFloor")
    private Integer defaultFloor;

    @SerializedName("externalId")
    private String externalId;

    @SerializedName("graphId")
    private String graphId;

    @SerializedName("tilesUrl")
    private String tilesUrl;

    @SerializedName("styles")
    private List<MPMapStyle> styles;

    @SerializedName("entryPoints")
    private MPPoint[] entryPoints;

    int groupId;

    private int stateBits;

    private String customerId;

    private MPLatLngBounds bounds;

    private List<MPPoint> entryPointList;

    MPLocation cachedLocation;

    /**
     * State flags kept in stateBits. Only these two bits are ever stored or returned.
     */
    final static int ACTIVE = 1;
    final static int HTTP_ERROR = 2;

    /**
     * A new venue starts as ACTIVE with HTTP_ERROR clear.
     */
    MPVenue() {
        setStateBits(MPVenue.ACTIVE);
    }

    /**
     * Copies venue data but keeps id, status, customerId and the state bits. bounds and
     * cachedLocation are cleared so they are rebuilt from the new geometry and info.
     */
    void copyFrom(MPVenue other) {
        this.administrativeId = other.administrativeId;
        this.anchor = other.anchor;
        this.venueInfo = other.venueInfo;
        this.geometry = other.geometry;
        this.floorNames = other.floorNames;
        this.defaultFloor = other.defaultFloor;
        this.graphId = other.graphId;
        this.tilesUrl = other.tilesUrl;
        this.styles = other.styles;
        this.entryPoints = other.entryPoints;
        this.externalId = other.externalId;
        this.bounds = null;
        this.cachedLocation = null;
        this.entryPointList = null;
    }

    /**
     * Built once and cached until copyFrom clears it. Requires venueInfo to be non-null. The
     * location always has floor index 0, with type and category "venue".
     */
    final MPLocation buildLocation() {
        if (cachedLocation == null) {
            MPLocation.Builder location = new MPLocation.Builder(getId());
            location.setName(venueInfo.getName())
                    .setCategories(Collections.singletonList("venue"))
                    .setAliases(venueInfo.getAliases())
                    .setExternalId(externalId)
                    .setGeometry(geometry)
                    .setLocationType("venue")
                    .setFloorIndex(0)
                    .setStatus(status);

            cachedLocation = location.build();
        }

        return cachedLocation;
    }

    final int getStateBits() {
        return (stateBits & (ACTIVE | HTTP_ERROR));
    }

    /**
     * Replaces both flags at once and drops any other bits: 3 sets both, 1 sets ACTIVE and clears
     * HTTP_ERROR, and 4 clears both.
     */
    final void setStateBits(int value) {
        stateBits &= ~(ACTIVE | HTTP_ERROR);
        stateBits |= value & (ACTIVE | HTTP_ERROR);
    }

    final void clearStateBits() {
        stateBits &= ~(ACTIVE | HTTP_ERROR);
    }

    @Override
    public boolean isPoint() {
        return false;
    }

    public String getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    @Override
    public String toString() {

        return super.toString();
    }

    /**
     * Gets the name defined by the editor when creating the QuadaRix resource.
     */
    public String getAdministrativeId() {
        return administrativeId;
    }

    public String getGraphId() {
        return graphId;
    }

    /**
     * False when there is no graph id, or when graph data is not loaded or lacks that id.
     */
    public boolean hasGraph() {
        if (getGraphId() == null)
            return false;

        GraphList graphData = QuadaRix.getInstance().getGraph();
        return (graphData != null && graphData.findGraph(getGraphId()) != null);
    }

    /**
     * Gets the venue info for this venue.
     *
     * @return the venue info.
     */
    public MPVenueInfo getVenueInfo() {
        return venueInfo;
    }

    /**
     * Returns the anchor point of a venue.
     *
     * @return the anchor point location.
     */
    public MPPoint getAnchor() {
        return this.anchor;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String id) {
        this.customerId = id;
    }

    /**
     * @hide
     */
    public List<MPPoint> getEntryPoints() {
        // Arrays.asList gives a fixed-size list backed by the array, cached on first call. Setting
        // an element writes through to entryPoints, while add and remove throw.
        if (entryPointList == null) {
            entryPointList = Arrays.asList(entryPoints);
        }

        return entryPointList;
    }

    /**
     * @hide
     */
    public MPPoint[] getEntryPointsAsArray() {
        return entryPoints;
    }

    /**
     * Get the bounding box of the venue.
     */
    @Override
    public MPLatLngBounds getBounds() {

        // Bounds are computed from geometry on first call and then cached. With no geometry the
        // result is null and nothing is cached, so a later call tries again.
        if (bounds != null) {
            return bounds;
        }

        if (geometry != null) {
            bounds = geometry.getLatLngBounds();

            return bounds;
        }

        return null;
    }

    /**
     * @hide
     */
    public final double[] getBoundingBoxAsArray() {
        // Requires geometry to be non-null.
        return geometry.mBbox;
    }

    /**
     * Returns the default floor index for the Venue.
     *
     * @return The default floor index.
     * If no default floor index has been defined, the return value will be zero.
     */
    public int getDefaultFloor() {
        // Zero when the JSON has no default floor.
        int floor = 0;

        if (defaultFloor != null) {
            try {
                floor = defaultFloor.intValue();
            } catch (NumberFormatException numberFormatException) {
                MPDebugLog.LogE("MPVenue", String.format("Unable to parse default floor (value: %s)", defaultFloor));
            }
        }

        return floor;
    }

    /**
     * Returns the default map style, which is the first of the venue's map styles.
     */
    public MPMapStyle getDefaultMapStyle() {
        // Expects styles to be non-null. An empty list gives null.
        if (styles.size() > 0) {
            return styles.get(0);
        }

        return null;
    }

    /**
     * Returns the map styles of this venue.
     */
    public List<MPMapStyle> getMapStyles() {
        return styles;
    }

    /**
     * Returns the URL to the tiles of this venue.
     */
    public String getTilesUrl() {
        return tilesUrl;
    }

    /**
     * Returns true if the provided map style is valid for this venue. False if not.
     */
    public boolean isMapStyleValid(MPMapStyle mapStyle) {
        for (MPMapStyle anyMapStyle : styles) {
            // Matches with equals, so validity follows MPMapStyle equality rather than identity.
            if (anyMapStyle.equals(mapStyle)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @hide
     */
    public double[][][] getCoordinates() {
        // Requires geometry to be non-null.
        return geometry.mCoordinates;
    }

    /**
     * @hide
     */
    void clearEmptyAliases() {
        // Turns an empty alias array into null, so later checks only need a null test. Requires
        // venueInfo to be non-null.
        if (venueInfo.aliases != null) {
            if (venueInfo.aliases.length == 0) {
                venueInfo.aliases = null;
            }
        }
    }

    /**
     * @hide
     */
    void clearEmptyFields() {
        // Same as clearEmptyAliases, for the fields map.
        if(venueInfo.fields != null){
            if(venueInfo.fields.size() == 0) {
                venueInfo.fields = null;
            }
        }
    }

    /**
     * Get the data field with the given name
     *
     * @param fieldName The name of the field to get
     * @return The data field associated with the given name. Null if no field exists with that name.
     */
    public MPDataField getField(String fieldName) {
        // Null when the name is null or the venue has no fields. venueInfo must be non-null.
        if(venueInfo.fields != null && fieldName != null)
            return venueInfo.fields.get(fieldName);
        return null;
    }

    /**
     * Returns the name of this Venue.
     */
    public String getName(){
        if(null != venueInfo)
            return venueInfo.getName();

        return null;
    }

    /**
     * Returns the position of this Venue, which is its anchor point.
     */
    @Override
    public MPPoint getPosition(){
        return getAnchor();
    }

    /**
     * A convenience function which can be used to determine whether a MPPoint is contained within
     * this Venue polygon. If the Venue has no geometry information, it will return false.
     *
     * @param point The point to check whether is inside this geometry
     * @return true if the MPPoint lies within this venue. Will return false if no geometry
     * information is known or if the point lies outside this venue.
     * @see MPPolygonGeometry for more information about the operation being performed if you want to
     * access a more low level API for a Geometry.
     */
    public boolean isInside(MPPoint point){
        // Gives false whenever geometry or point is missing.
        return (geometry != null && point != null && geometry.isInside(point));
    }

    /**
     * Fetch the actual raw polygon geometry, which this venue represent.
     * @return An MPGeometry object.
     */
    public MPPolygonGeometry getGeometry(){
        return geometry;
    }
}
