package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPITileOverlay;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Representation of a single floor, in a QuadaRix solution, for a venue.
 * <p>It serves as a logical and graphical representation of a floor, with a position
 * (floor's center) and geometry (its outline).<br></p>
 * <p>A floor may have a tile overlay associated with it.
 * Visibility can be toggled at any time by using {@link MPFloor#setVisible(boolean)} <br>In the following example, the {@code visible} parameter is used to print out different outputs:
 * <pre class="prettyprint">
 * {@code
 *         //Assuming there's already an MPFloor instance, and overlay has been added to it.
 *         private void printoutFloors(MPFloor floor, boolean visible){
 *
 *             if (visible) {
 *                 Log.i("__DEBUG__", " Now, this floor is visible: " + floor.getDisplayName());
 *             } else {
 *                 Log.i("__DEBUG__", "Now, this floor is invisible: " + floor.getDisplayName());
 *             }
 *         }
 * }
 * </pre>
 * </p>
 */
public class MPFloor implements MPEntity {

    /**
     * The default floor index for a venue's ground floor.
     */
    public static final int DEFAULT_GROUND_FLOOR_INDEX = 0;
    /**
     * The default value for when no floor index can be specified.
     */
    public static final int NO_FLOOR_INDEX = Integer.MAX_VALUE;

    /**
     * Gson maps these JSON keys onto the fields; floors built through the constructor have no id,
     * aliases or status.
     */
    @SerializedName("id")
    private String floorId;
    @SerializedName("aliases")
    private String[] floorAliases;
    @SerializedName("name")
    private String displayName;
    @SerializedName("floorIndex")
    private int floorIndex;
    @SerializedName("status")
    private Integer status;
    /**
     * Defaults to an empty geometry so bounds, outline and position can be read before any
     * geometry is deserialized.
     */
    @SerializedName("geometry")
    private MPMultiPolygonGeometry geometry = new MPMultiPolygonGeometry();

    private MPITileOverlay tileOverlay;
    private String currentStyle;
    private String buildingId;
    private String buildingAdminId;

    private MPLocation location;
    private MPPoint position;
    private List<List<List<MPLatLng>>> outlineLatLngs;

    public MPFloor(int floorIndex, String displayName, String buildingId) {
        this.buildingId  = buildingId;
        this.displayName = displayName;
        this.floorIndex  = floorIndex;
    }

    /**
     * Builds the floor's location once and caches it; later changes to name, index, status or
     * geometry do not reach an already built location.
     */
    final MPLocation buildLocation(final String venueId) {
        if (location == null) {
            MPLocation.Builder builder = new MPLocation.Builder(floorId);
            MPLocation.Builder floorBuilder = builder
                    .setName(displayName)
                    .setCategories(Collections.singletonList("floor"))
                    .setVenue(venueId)
                    .setBuilding(buildingAdminId)
                    .setFloorIndex(floorIndex);
            // The geometry is set directly on the builder field, so the location shares this
            // floor's geometry instance.
            floorBuilder.geometry = geometry;
            floorBuilder
                    .setLocationType("floor")
                    .setFloorIndex(floorIndex)
                    .setStatus(status)
                    .setAliases(floorAliases);
            // Builds from the original builder; the chained calls above return the builder, and
            // floorBuilder refers to that same object.
            location = builder.build();
        }
        return location;
    }

    /**
     * Orders floors by floor index only, so floors of different buildings with equal index compare
     * as 0.
     */
    public int compareTo(MPFloor compareFloor) {
        final int thisFloor = this.floorIndex;
        final int secondFloor = compareFloor.getFloorIndex();

        // Compares rather than subtracts, because NO_FLOOR_INDEX is Integer.MAX_VALUE and, for
        // example, MAX_VALUE - (-1) would overflow to a negative result.
        if (thisFloor != secondFloor) {
            return thisFloor < secondFloor ? -1 : 1;
        }
        return 0;
    }

    /**
     * Represents the bounding box of the currently loaded floor.
     *
     * @return A bounding box describing the floor.
     */
    @Override
    public MPLatLngBounds getBounds() {
        return this.geometry.getLatLngBounds();
    }

    /**
     * Gets the ID of the building to which the floor belongs.
     *
     * @return The ID of the building, to which this floor belongs.
     */
    public String getBuildingId() {
        return this.buildingId;
    }

    /**
     * Gets the style name of the currently active overlay associated with this floor.
     *
     * @return String containing the style name of the currently toggled active {@link MPITileOverlay}.
     * @deprecated since 4.0.3
     */
    @Deprecated(since = "4.0.3")
    public String getCurrentStyle() {
        return this.currentStyle;
    }

    /**
     * The display name of this floor.
     *
     * @return String The display name, for this floor.
     */
    public String getDisplayName() {
        return this.displayName;
    }

    public String[] getFloorAliases() {
        return floorAliases;
    }

    /**
     * Returns the floor ID, for this instance.
     *
     * @return The floor ID, for this instance.
     */
    public String getFloorId() {
        return floorId;
    }

    /**
     * Gets the floor index, for this floor.
     *
     * @return The floor index, for this floor.
     */
    public int getFloorIndex() {
        return this.floorIndex;
    }

    public MPMultiPolygonGeometry getGeometry() {
        return geometry;
    }

    /**
     * A 4-dimensional array of arrays containing pairs longitude-latitude pairs, which define the floor's outline.
     *
     * @return A 4-dimensional array of arrays containing pairs of {longitude, latitude}.
     */
    public double[][][][] getOutline() {
        return this.geometry.mCoordinates;
    }

    /**
     * Gets the floor's outline, represented as a list of {@link MPLatLng} items.
     *
     * @return The floor's outline, as a list of {@link MPLatLng} items.
     */
    public List<List<List<MPLatLng>>> getOutlineAsLatLngList() {
        // Converted once and cached; changes to the geometry coordinates afterwards are not
        // reflected.
        if (outlineLatLngs == null) {
            final double[][][][] coords = this.geometry.mCoordinates;

            this.outlineLatLngs = new ArrayList<>(coords.length);

            // Walks the outer array from last to first, so the outer list comes back in reverse
            // order of getOutline(). A single polygon gives the same result either way.
            for (int lat = coords.length - 1; lat >= 0; --lat) {
                final double[][][] coords2 = coords[lat];
                final List<List<MPLatLng>> latLngs2 = new ArrayList<>(coords2.length);

                for (final double[][] coords1 : coords2) {
                    final List<MPLatLng> latLngList = new ArrayList<>(coords1.length);

                    for (final double[] coord1 : coords1) {
                        // Coordinates are stored as {longitude, latitude} (LNG = 0, LAT = 1), so
                        // the indexes are swapped to build the MPLatLng.
                        final MPLatLng latLng = new MPLatLng(coord1[1], coord1[0]);
                        latLngList.add(latLng);
                    }

                    latLngs2.add(latLngList);
                }

                this.outlineLatLngs.add(latLngs2);
            }
        }
        return this.outlineLatLngs;
    }

    /**
     * Derived position that represents the center of the floor, as a three coordinate vector: latitude, longitude, floor.<br>
     *
     * @return The floor instance's position.
     */
    @Override
    public MPPoint getPosition() {
        // The center of the bounding box, not the centroid of the outline. It is cached, so a
        // later setFloorIndex does not update this position's floor index.
        if (this.position == null) {
            this.position = new MPPoint(geometry.getLatLngBounds().getCenter());
            position.setFloorIndex(floorIndex);
        }
        return this.position;
    }

    /**
     * This method will return the current tileOverlay.
     *
     * @return Tile overlay.
     */
    public MPITileOverlay getTileOverlay() {
        return tileOverlay;
    }

    /**
     * Gets the Z-index, for this floor, which is its floor index.
     *
     * @return The Z-index, for this floor.
     * @deprecated since 4.1.0
     */
    @Deprecated(since = "4.1.0")
    public int getZIndex() {
        return getFloorIndex();
    }

    /**
     * @return Visibility status of this floor.
     */
    public boolean isVisible() {
        // Without a tile overlay the floor always reports itself as not visible.
        return tileOverlay != null && tileOverlay.isVisible();
    }

    /**
     * Sets the associated QuadaRix' venue database's building ID, of a building, which this floor may belong to.
     *
     * @param buildingAdminID The associated QuadaRix' venue database's building ID.
     */
    protected void setBuildingAdminID(String buildingAdminID) {
        this.buildingAdminId = buildingAdminID;
    }

    /**
     * Sets the ID of the building to which the floor belongs.
     *
     * @param id An identifier of the building in {@link MPVenue}.
     */
    public void setBuildingId(String id) { this.buildingId = id; }

    /**
     * Sets the current style that determines which tile server style is referenced by this floor.
     *
     * @param style The current style that determines which tile server overlay style is referenced by this instance.
     * @deprecated since 4.0.3
     */
    @Deprecated(since = "4.0.3")
    public void setCurrentStyle(String style) {
        this.currentStyle = style;
    }

    /**
     * Sets the floor's index.
     *
     * @param floorIndex The floor's index.
     */
    public void setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
    }

    /**
     * Sets the floor's overlay and its style name.
     *
     * @param style the style name associated with the overlay.
     * @param tileOverlay the floor's overlay
     */
    public void setOverlay(String style, MPITileOverlay tileOverlay) {
        this.tileOverlay = tileOverlay;
        // Goes through the deprecated setter so the style is still recorded for getCurrentStyle().
        setCurrentStyle(style);
    }

    /**
     * Setting visibility for this floor.
     *
     * @param isVisible   Make the floor's tile overlay visible or not.
     */
    public void setVisible(boolean isVisible) {
        // Does nothing without an overlay, and the value is not stored, so an overlay set later
        // keeps its own visibility.
        if (this.tileOverlay != null) {
            this.tileOverlay.setVisible(isVisible);
        }
    }

    /**
     * Sets the Z-index, for this floor, which is its floor index.
     *
     * @param zIndex The Z-index, assigned to this floor.
     * @deprecated since 4.1.0
     */
    @Deprecated(since = "4.1.0")
    public void setZIndex(int zIndex) {
        setFloorIndex(zIndex);
    }

    @Override
    public String toString() {
        // The field dump is produced only in developer mode; otherwise the default identity string
        // is returned.
        if (MPDebugLog.isDeveloperMode()) {
            return Strings.newStringBuilder("Floor{, buildingId='")
                    .append(buildingId).append('\'')
                    .append("displayName='").append(getDisplayName()).append('\'')
                    .append(", floorIndex=").append(getFloorIndex())
                    .append('}').toString();
        } else {
            return super.toString();
        }
    }

    @Override
    public boolean isPoint() {
        return false;
    }
}
