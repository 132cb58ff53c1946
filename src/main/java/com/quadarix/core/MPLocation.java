package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.livedata.LiveUpdate;
import com.mapspeople.micommon.MIBaseType;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIGeometry;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationStatus;
import com.mapspeople.micommon.MITextProperty;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The class representing a QuadaRix location.
 */
public class MPLocation implements MPEntity {

    /**
     * These are the only properties exported as text by toMILocation, in this order.
     */
    private static final String[] exportedPropertyNames = {
            "name",
            "externalId",
            "fields"
    };

    boolean highlighted=false;
    boolean selected=false;

    @SerializedName("id")
    private final String locationId;

    @SerializedName("geometry")
    private MPGeometry geometry;

    @SerializedName("properties")
    private LocationDto properties=new LocationDto();

    /**
     * The restrictions of this location.
     */
    @SerializedName("restrictions")
    private String[] restrictions;

    private MPPoint cachedPoint;

    private Deque<MarkerIcon> markerIcons = new ArrayDeque<>();
    private boolean infoWindowShown = false;

    /**
     * Integer.MAX_VALUE means no floor is known. It is the default until a floor property or a
     * position update sets a value.
     */
    private int floorIndex = Integer.MAX_VALUE;
    /**
     * -1 means no rank has been set. toMILocation also uses -1 when a building or venue rank
     * cannot be found.
     */
    private int rank = -1;
    private int priority;

    private HashMap<String, LiveUpdate> liveUpdates= new HashMap<>();
    String displayRuleName;

    /*
     * Indicates the time of the last call to isWithinActivePeriod
     */
    private static long lastCheckedMillis;

    private static long cachedEpochSeconds;

    /**
     * A builder for an MPLocation entity. This is needed for settling an immutable MPLocation instance. Note: This makes
     * no call to the server for fetching updated location entities.
     */
    public final static class Builder {

        String locationId;
        MPGeometry geometry;
        LocationDto properties=new LocationDto();
        String[] restrictions=new String[0];
        String displayRuleName=null;
        int rank,priority;
        boolean copied;

        Builder(){}

        public Builder(String provisionalId) {
            this();

            // An empty or null id is replaced by a generated one, so every built location has a
            // non-empty id.
            if( provisionalId != null && !TextUtils.isEmpty( provisionalId ) ) {
                // Set the id of this location
                locationId = provisionalId;
            } else {
                // If provisionalId is null or empty, generate and assign it a new random id
                locationId = FormatUtils.generateHexId();
            }

            // Every new location starts as "poi" until setLocationType says otherwise.
            putProperty("locationType", "poi");
        }

        /**
         * A copied builder carries over rank, priority and the display rule name. The constructor
         * applies those three only when copied is true.
         */
        public Builder(MPLocation location) {
            copied=true;
            copyFromLocation(location);
        }

        Builder setStatus(Integer mStatus) {
            putProperty("status", mStatus);
            return this;
        }

        /**
         * Creates a MPLocation from the data contained in this builder.
         *
         * @return the created MPLocation.
         */
        public MPLocation build() {
            return new MPLocation(this, copied);
        }

        /**
         * Specify a timestamp (typically now) from which this Location will be active. If no value is
         * specified, an infinite negative period will be assumed.
         * @param activeFrom UNIX time stamp representing when this location is active from.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setActiveFrom(long activeFrom){
            putProperty("activeFrom", activeFrom);
            return this;
        }

        /**
         * Specify a timestamp when this Location will deactivate. If no value is
         * specified, an infinite positive period will be assumed.
         * @param activeTo UNIX time stamp representing when this Location is active to.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setActiveTo(long activeTo){
            putProperty("activeTo", activeTo);
            return this;
        }

        /**
         * Specify the aliases of this MPLocation.
         *
         * @param aliases The aliases for this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setAliases(String[] aliases) {
            putProperty("aliases", aliases);
            return this;
        }

        /**
         * Specify the building of this MPLocation.
         *
         * @param building The building of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setBuilding(String building) {

            putProperty("building", building);

            return this;
        }

        /**
         * Specify the categories of this MPLocation.
         *
         * @param categories The categories of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setCategories(List<String> categories) {

            HashMap<String, String> categoriesPairs = new HashMap<>(4);

            // Convert the List of strings to a map, with each string in the supplied list being a key with an empty value.
            for(String s : categories){
                // The category ids become map keys with empty values. Duplicates collapse into a
                // single key.
                categoriesPairs.put(s,"");
            }

            putProperty("categories", categoriesPairs);
            return this;
        }

        /**
         * Specify the description of this MPLocation.
         * <p><b>Notice:</b> The provided string will be interpreted as HTML formatted text.
         * Provide "" (an empty string) when no description has been made for the Location.
         * Passing a null as the description parameter is not recommended, and should only be
         * entered when the intention is to remove any previously specified description.</p>
         *
         * @param description Description of this location. The description may contain HTML formatted markup.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setDescription(String description) {

            putProperty("description", description);

            return this;
        }

        /**
         * Specify the external ID of this MPLocation.
         *
         * @param externalId The external id of the location. An example of an external ID could be a Revit Identifier, e.g. an IFC id.
         *                   e.g. 1135 might be the external id for the workstation with workstation name 1135a.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setExternalId(String externalId) {

            putProperty("externalId", externalId);

            return this;
        }

        /**
         * Specify the fields of this MPLocation.
         *
         * @param fields The fields of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setFields(HashMap<String, MPDataField> fields) {

            putProperty("fields", fields);

            return this;
        }

        /**
         * Specify the floor of this MPLocation.
         *
         * @param floorIndex The floor of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setFloorIndex(int floorIndex) {

            // The floor is stored as a string. setProperties parses it back into floorIndex when
            // the location is built.
            putProperty("floor", floorIndex + "");

            return this;
        }

        /**
         * Specify the floor name of this MPLocation.
         *
         * @param floorName The floor name of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setFloorName(String floorName) {

            putProperty("floorName", floorName);

            return this;
        }

        /**
         * Specify the geometry associated with this MPLocation.
         *
         * @param geometry The geometry of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setGeometry(MPPoint geometry) {
            // A new point is made from the latitude and longitude, so later changes to the
            // caller's object do not reach the builder.
            this.geometry = new MPPoint(geometry.getLat(), geometry.getLng());
            return this;
        }

       /**
         * Specify the locationType of this MPLocation.
         *
         * @param locationType The locationType of this location. Options <code>room/floor/area/building/venue/poi/asset</code>
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setLocationType(String locationType) {

            // An unknown type is reported through Check and then stored as "poi", so the property
            // never holds a value outside this list.
            switch (locationType) {
                // Valid values.
                case "room":
                case "floor":
                case "area":
                case "building":
                case "venue":
                case "poi":
                case "asset":
                    break;
                default:
                    Check.checkArgument(false, "Unknown locationType: " + locationType);
                    locationType = "poi";
            }

            putProperty("locationType", locationType);

            return this;
        }

        /**
         * Specify the name of this MPLocation.
         *
         * @param name The name of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setName(String name) {

            putProperty("name", name);

            return this;
        }

        /**
         * Specify the position associated with this MPLocation.
         *
         * @param position The geometry of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setPosition(MPPoint position) {
            // The caller's point is stored as the anchor directly, while the geometry gets a fresh
            // point built from the same coordinates.
            properties.anchor = position;
            this.geometry = new MPPoint(position.getLat(), position.getLng());

            return this;
        }
        /**
         * Specify the type of this MPLocation.
         *
         * @param type The type of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setType(String type) {

            putProperty("type", type);

            return this;
        }

        /**
         * Specify the venue of this MPLocation.
         *
         * @param venue the venue associated with this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setVenue(String venue) {

            putProperty("venue", venue);

            return this;
        }

        /**
         * Performs the setting of data under the correct key in the underlying data collection. This also casts the data to the correct type.
         * @param key The string key under which this data will be stored.
         * @param data The data to be stored. This can be any string fields from {@link MPLocation}.
         */
        @SuppressWarnings("unchecked")
        private void putProperty(String key, Object data){

            // Each key maps to one typed field, and the cast throws ClassCastException if the
            // wrong type is passed. An unknown key throws IllegalStateException.
            switch(key){
                case "name":
                    // Convert the incoming data to a string.
                    properties.name = data != null ? data.toString() : "";
                    break;
                case "type":
                    // Cast the incoming data to a string.
                    properties.type = (String)data;
                    break;
                case "anchor":
                    properties.anchor = (MPPoint) data;
                    break;
                case "description":
                    // Cast the incoming data to a string.
                    properties.description = (String)data;
                    break;
                case "floor":
                    // Cast the incoming data to a string.
                    properties.floor = (String)data;
                    break;
                case "floorName":
                    // Cast the incoming data to a string.
                    properties.floorName = (String)data;
                    break;
                case "status":
                    properties.status = (Integer)data;
                    break;
                case "activeFrom":
                    properties.activeFrom = (Long)data;
                    break;
                case "activeTo":
                    properties.activeTo = (Long)data;
                    break;
                case "externalId":
                    // Cast the incoming data to a string.
                    properties.externalId = (String)data;
                    break;
                case "venue":
                    // Cast the incoming data to a string.
                    properties.venue = (String)data;
                    break;
                case "building":
                    // Cast the incoming data to a string.
                    properties.building = (String)data;
                    break;
                case "locationType":
                    // Cast the incoming data to a string.
                    properties.locationType = (String)data;
                    break;
                case "imageURL":
                    // Cast the incoming data to a string.
                    properties.imageUrl = (String)data;
                    break;
                case "categories":
                    // Empty maps and arrays are stored as null, the same as initialize does for
                    // parsed data.
                    if( data instanceof HashMap && ((HashMap) data).size() > 0){
                        properties.categories = (HashMap<String, String>)data;
                    } else {
                        properties.categories = null;
                    }
                    break;
                case "aliases":
                    if( data != null && ((String[])data).length > 0){
                        properties.aliases = (String[])data;
                    } else {
                        properties.aliases = null;
                    }
                    break;
                case "fields":
                    if( data instanceof HashMap && ((HashMap) data).size() > 0){
                        properties.dataFields = (HashMap<String, MPDataField>)data;
                    } else {
                        properties.dataFields = null;
                    }
                    break;
                case "displayRule":
                    properties.displayRule = (MPImmutableDisplayRule) data;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + key);
            }
        }

       /**
         * Specify the geometry associated with this MPLocation.
         *
         * @param geometry The geometry of this location.
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setGeometry(MPPolygonGeometry geometry) {
            this.geometry = geometry;

            return this;
        }

       /**
         * Specify the position associated with this MPLocation.
         *
         * @param lat The Latitude of the MPLocation
         * @param lng The Longitude of the MPLocation
         * @return This Builder, for chaining calls.
         */
        public MPLocation.Builder setPosition(double lat, double lng) {

            MPPoint position = new MPPoint(lat, lng);
            putProperty("anchor", position);

            this.geometry = new MPPoint(lat, lng);
            return this;
        }

        /**
         * The properties object and the restrictions array are taken by reference, so later
         * setters on this builder also write into the source location's properties.
         */
        private void copyFromLocation(MPLocation src) {

            locationId = src.getLocationId();
            geometry = src.getGeometry();

            properties = src.properties;
            restrictions = src.restrictions;
            displayRuleName=src.displayRuleName;

            rank=src.rank;
            priority=src.priority;
        }
    }

    /**
     * Rank, priority and the display rule name are applied only for copies. A fresh build keeps
     * rank -1 and priority 0, and the display rule name comes only from a rule in the properties.
     */
    MPLocation(Builder builder, boolean copied) {

        locationId = builder.locationId;
        geometry = builder.geometry;
        setProperties(builder.properties);
        restrictions = builder.restrictions;

        if (copied) {

            displayRuleName=builder.displayRuleName;
            rank=builder.rank;
            priority=builder.priority;
        }
    }

    private static MICoordinate zeroCoordinate() {
        return new MICoordinate(0,0);
    }

    /**
     * Adds an icon layer. An icon whose bitmap key matches an existing one is not added twice. An
     * icon with the same alignment as an existing one replaces it and moves to the top of the
     * deque.
     */
    void addMarkerIcon(MarkerIcon markerIcon) {

        Deque<MarkerIcon> iconsClone;
        boolean contains = false;
        boolean hasOverlappingBounds = false;

        // Find out if we already have the rotated/scaled icon:
        synchronized (markerIcons) {
            // The scan works on a snapshot taken under the lock, so the loop never holds the lock
            // while it calls into BitmapCache.
            iconsClone = new ArrayDeque<>(this.markerIcons);
        }
        MarkerIcon overlapICon = null;
        while(!iconsClone.isEmpty()) {
            MarkerIcon mi = iconsClone.pop();
            if (BitmapCache.getInstance().computeHash(mi.getBitmap()).equals(BitmapCache.getInstance().computeHash(markerIcon.getBitmap()))) {
                contains = true;
            }
            if (mi.getAlign().equals(markerIcon.getAlign())) {
                hasOverlappingBounds = true;
                overlapICon = mi;
            }
        }

        if (!contains && !hasOverlappingBounds) {

            synchronized (markerIcons) {
                markerIcons.push(markerIcon);
            }

        } else if (hasOverlappingBounds && markerIcons.contains(overlapICon)) {

            // Replace the old icon and place the new icon on top if they overlap.
            synchronized (markerIcons) {
                markerIcons.removeFirstOccurrence(overlapICon);
                markerIcons.push(markerIcon);
            }
        }
    }

    /**
     * With no extra icons, the display rule's icon alone is used, or "" when there is no map
     * control or no rule. With extra icons, the display rule icon is placed first as the base
     * layer and the extra icons are combined on top of it.
     */
    Pair<Bitmap, String> getIconPair() {

        Pair<Bitmap, String> iconPair;
        String displayRuleIcon = "";
        if (markerIcons.isEmpty()) {

            // No marker icons found, so create a default marker bitmap and return it.
            MPDisplayRule displayRule;
            if (QuadaRix.getInstance().getMapControl() != null && (displayRule =
                    QuadaRix.getDisplayRule(this)) != null) {
                displayRuleIcon = displayRule.getIconPath();
            }
            iconPair = BitmapCache.getInstance().getOrDefaultBitmap(displayRuleIcon);

        } else {
            // Marker icons found, so create a scaled/rotated bitmap and add it as a marker.
            Deque<MarkerIcon> markerIconsClone;
            synchronized (markerIcons) {
                // Copy the markerIcons collection to a clone
                markerIconsClone = new ArrayDeque<>(markerIcons);
            }

            MPDisplayRule displayRule;
            if (QuadaRix.getInstance().getMapControl() != null && (displayRule =
                    QuadaRix.getDisplayRule(this)) != null) {
                displayRuleIcon = displayRule.getIconPath();
            }
            PointF anchor = new PointF(0.0f, 0.0f);
            // addFirst is called on the clone, so the base layer is never stored in markerIcons
            // itself.
            markerIconsClone.addFirst(new MarkerIcon(displayRuleIcon, anchor));

            iconPair = BitmapCache.getInstance().composeBitmap(markerIconsClone);
        }

        return iconPair;
    }

    Deque<MarkerIcon> getIcons() {
        return markerIcons;
    }

    int getRank(){
        return rank;
    }

    final LocationDto getProperties(){
       return properties;
    }

    /**
     * Identity is the location id alone, and hashCode below matches it. Two locations with the
     * same id are equal even when their properties differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MPLocation other = (MPLocation) o;
        return locationId.equals(other.locationId);
    }

    /**
     * A location is active only when the low status bit is set and the current time is inside its
     * active period. A null status skips the bit test, so only the period decides.
     */
    boolean isActive(){

         if( properties != null) {

             // A missing status counts as active
             boolean status = (properties.status == null || (properties.status & 0x01) != 0)  ;

             if (!status) {
                 return false;
             }
         }

         return isWithinActivePeriod(this);
    }

   /**
     * Gets a list of strings containing the aliases of this location e.g. room 1135 might have the alias "Room No 1135". Used for searching.
     *
     * @return An array of strings containing the aliases of this location or null if no aliases were found.
     */
    public String[] getAliases() {
        return properties != null ? properties.aliases : null;
    }

   /**
     * Gets an enum hinting of what type a location is. .e.g. location "Room 1135" is of type "room". Possible values are room, floor, area, building, venue, poi, asset
     *
     * @return The base type of this location.
     */
    public MPLocationBaseType getBaseType() {

        MPLocationBaseType type = MPLocationBaseType.POI;

        if( properties != null && properties.locationType != null){
            switch (properties.locationType) {
                case "building":
                    type = MPLocationBaseType.BUILDING;
                    break;
                case "poi":
                    type = MPLocationBaseType.POI;
                    break;
                case "floor":
                    type = MPLocationBaseType.FLOOR;
                    break;
                case "area":
                    type = MPLocationBaseType.AREA;
                    break;
                case "room":
                    type = MPLocationBaseType.ROOM;
                    break;
                case "asset":
                    type = MPLocationBaseType.ASSET;
                    break;
                case "venue":
                    type = MPLocationBaseType.VENUE;
                    break;
            }
        }

        return type;
    }

    /**
     * Gets the bounds of this MPLocation
     *
     * @return The bounds of this location as a MPLatLngBounds object.
     */
    @Override
    public MPLatLngBounds getBounds(){
        if(geometry instanceof MPPolygonGeometry){
            // The geometry of this location is of type MPPolygonGeometry.
            // Return the bounds of the polygon by using getLatLngBounds.
            return ((MPPolygonGeometry) geometry).getLatLngBounds();
        } else if(geometry instanceof MPMultiPolygonGeometry){
            // The geometry of this location is of type MPMultiPolygonGeometry.
            // Return the bounds of the polygons by using getLatLngBounds.
            return ((MPMultiPolygonGeometry) geometry).getLatLngBounds();
        } else {
            // The geometry of this location is not a polygon, return the bounds of the point.
            return new MPLatLngBounds(getPosition().getLatLng(), getPosition().getLatLng());
        }
    }

    /**
     * Gets the building of this location e.g. Poi "Room 1135" is associated with building "header".
     *
     * @return The building of this location as a string.
     */
    public String getBuildingName() {

        return properties != null ? properties.building : null;
    }

    /**
     * Gets a list of strings containing the categories of this location e.g. room 1135 might have categories "20-22" and "Private Offices".
     *
     * @return An array of strings containing the categories of this location or null if no categories were found.
     */
    public String[] getCategories() {

        String[] categoriesStringList = null;

        // The category map's keys are the category ids; its values are not used here.
        if(properties != null && properties.categories != null && !properties.categories.isEmpty()){
            // Extract the keyset from the hashmap, and use them as values. Pass in a string template to set the type to String.
            categoriesStringList = properties.categories.keySet().toArray(new String[0]);
        }

        return categoriesStringList;
    }

   /**
     * Gets a description of this location.
     *
     * @return A description of this location.
     */
    public String getDescription() {

        return properties != null ? properties.description : null;
    }

    /**
    *  Gets the external id of this location. Some places may have wired external ids. In QuadaRix
     * this external id can be used for searching. An external ID could e.g. be a Revit Id for the location.
     * A Location name "Pastry Stand" might have the external id of 23 to search for.
     * A room "Room 5" might have external id "Room-005".
     *
     *
     * @return A String containing the external id of this location e.g. "1135a" if this location represents work
    station number 1135a. null if no external id is set.
     */
    public String getExternalId() {

        return properties != null ? properties.externalId : null;
    }

    /**
     * The floor index equivalence of the Location. Typically, making it easier to sort Locations according to floor.
     * If no floor index is made available otherwise, the default is Integer.MAX_VALUE.
     *
     * @returns An integer representing the floor 'index', typically to represent the relative ordering of the Floors
     *
     * when multiple floors (regardless of buildings) are present.
     */
    public int getFloorIndex(){
        return floorIndex;
    }

    /**
     * The name of the floor (typically a naming suggestion on the actual floor, e.g. "Floor 1", "Basement").
     *
     * @returns A String representing the floor's name. Null if no name is found.
     */
    public String getFloorName() {
        return properties != null ? properties.floorName : null;
    }

    /**
     * Gets the geometry of this location.
     *
     * @return The geometry of this location.
     */
    public MPGeometry getGeometry() {

        return geometry;
    }

    /**
     * Gets the imageURL of this location.
     *
     * @return A String containing the URL of the image for this location or null if no URL is present.
     */
    public String getImageURL() {

        return properties != null ? properties.imageUrl : null;
    }

    /**
     * Gets the LiveUpdate of this MPLocation
     *
     * @param domainType the type row
     * @return The LiveUpdates as a LiveUpdate object.
     */
    public LiveUpdate getLiveUpdate(String domainType) {
        if(!liveUpdates.containsKey(domainType)){
            return null;
        }
        return liveUpdates.get(domainType);
    }

    /**
     * Gets a list of live-updates registered on this MPLocation
     *
     * @return The LiveUpdates as a hashmap indexed by a domain type.
     */
    public HashMap<String, LiveUpdate> getLiveUpdates() {
        return liveUpdates;
    }

    /**
     * Gets the value of a live-value-field registered on this MPLocation for a specific domain type
     *
     * @param domainType the type row
     * @param key The unique key to indicate which live value to fetch.
     * @return A live-value of unspecified data type, null if no value was found for the key.
     */
    public Object getLiveValueForKey(String domainType, String key) {
        LiveUpdate temp = getLiveUpdate(domainType);
        return temp != null ? temp.getLiveValueForKey(key) : null;
    }

    /**
     * Gets the unique Id of this location.
     *
     * @return The id of this location.
     */
    public String getLocationId() {
        return locationId;
    }

    /**
     * Gets the Bitmap of the location marker.
     *
     * @return The Bitmap.
     */
    public Bitmap getMarkerBitmap() {

        return getIconPair().first;
    }

    /**
     * Gets the name of this MPLocation.
     *
     * @return The name of this location as a string.
     */
    public String getName() {

        // A location with properties but a null name yields null, not "". The literal
        // two-character sequence backslash-n is turned into a real line break.
        String name = "";

        if( properties != null) {
            name = properties.name != null ? properties.name.replace("\\n", "\n") : null;
        }

        return name;
    }

    /**
     * MPPoint -version of getPosition.
     *
     * @return given geometry as a point:
     * if geometry is a MPPoint it's returned,
     * if it's a MPPolygonGeometry, the anchor-tag (MPPoint) is returned or the centroid of the geometry,
     * if it's a MPMultiPolygonGeometry, the anchor-tag (MPPoint) is returned or the first polygons centroid
     */
    public MPPoint getPoint() {

        // Initialize a cached point based on the geometry type
        if( geometry != null ) {

            boolean cachePointFailed = true;

            // iType 0 is treated as MPPoint, 4 as MPPolygonGeometry and 5 as
            // MPMultiPolygonGeometry. The casts below depend on that mapping.
            switch (geometry.iType) {

                case 0:

                    // Geometry is of type MPPoint, so use it as cached geometry.
                    cachedPoint = (MPPoint)geometry;
                    // This writes the floor index into the geometry object itself, because
                    // cachedPoint refers to the same instance.
                    cachedPoint.setFloorIndex( getFloorIndex() );
                    cachePointFailed = false;
                    break;

                case 4:
                    if (properties != null) {
                        if (properties.anchor != null) {
                            // Cached point is the anchor point
                            cachedPoint = properties.anchor;
                            cachedPoint.setFloorIndex(getFloorIndex());
                            cachePointFailed = false;
                        } else {
                            // No anchor point is defined
                            // Calculate and use the centroid
                            MPPoint centroid = ((MPPolygonGeometry) geometry).getPosition();
                            if (centroid != null) {
                                cachedPoint = centroid;
                                cachedPoint.setFloorIndex(getFloorIndex());
                                cachePointFailed = false;
                            }
                        }
                    }
                    break;

                case 5:
                    if (properties != null) {
                        if (properties.anchor != null) {
                            // Cached point is the anchor point
                            cachedPoint = properties.anchor;
                            cachedPoint.setFloorIndex(getFloorIndex());
                            cachePointFailed = false;
                        } else {
                            // No anchor point is defined
                            // Calculate and use the centroid
                            MPPoint centroid = ((MPMultiPolygonGeometry) geometry).getPosition();
                            if (centroid != null) {
                                cachedPoint = centroid;
                                cachedPoint.setFloorIndex(getFloorIndex());
                                cachePointFailed = false;
                            }
                        }
                    }
                    break;

                default:
                    if (MPDebugLog.isDeveloperMode()) throw new IllegalArgumentException(MPDebugLog.sGeneralTag + "updateCachedGeometry() ERROR: Unknown geometry type " + geometry.iType);
                    break;
            }

            // In developer mode, an unresolved point throws. Otherwise the cache is cleared and
            // the fallback point below is used.
            if(cachePointFailed) {
                if (MPDebugLog.isDeveloperMode()) {
                    throw new IllegalArgumentException(MPDebugLog.sGeneralTag + "updateCachedGeometry() ERROR - MPLocation w/id " + getLocationId());
                }

                cachedPoint = null;
            }
        }

        // A copy is returned, so callers cannot change the cached point. When nothing is cached,
        // the result is (0, 0) with the floor index as altitude, or 0 when the floor is unset
        // (MAX_VALUE). For example, floor 3 gives (0, 0, 3.0).
        return cachedPoint != null ?  new MPPoint(cachedPoint) :
                new MPPoint(0.0, 0.0, getFloorIndex() == Integer.MAX_VALUE ? 0.0 : (double) getFloorIndex());
    }

    /**
     * Gets the position of this MPLocation.
     * If the MPLocation contains a MPPoint geometry of no specified anchor, the position from the geometry is returned.
     * The position is returned as a MPPoint object, that have both a Latitude, Longitude and an altitude (for floor determination).
     *
     * @return The position of this location.
     */
    @Override
    public MPPoint getPosition() {

        // An anchor, including one moved by a position live update, always wins over the
        // geometry-derived point. A copy is returned here too.
        if( properties != null && properties.anchor != null ) {
            return new MPPoint(properties.anchor);
        } else {
            return getPoint();
        }
    }

    /**
     * Gets the property specified.
     *
     * @param propertyName Name of the property to return. This is the same name that would be used in the JSON interface.
     */
    public Object getProperty(String propertyName) {

        Object o = null;

        if( properties != null ) {

            switch (propertyName) {
                case "name":
                    o = properties.name;
                    break;
                case "status":
                    o = properties.status;
                    break;
                case "type":
                    o = properties.type;
                    break;
                case "imageURL":
                    o = properties.imageUrl;
                    break;
                case "aliases":
                    o = properties.aliases;
                    break;
                case "externalId":
                case "roomId":
                    o = properties.externalId;
                    break;
                case "venue":
                    o = properties.venue;
                    break;
                case "building":
                    o = properties.building;
                    break;
                case "description":
                    o = properties.description;
                    break;
                case "floor":
                    o = properties.floor;
                    break;
                case "floorName":
                    o = properties.floorName;
                    break;
                case "locationType":
                    o = properties.locationType;
                    break;
                case "activeFrom":
                    o = properties.activeFrom;
                    break;
                case "activeTo":
                    o = properties.activeTo;
                    break;
                case "categories":
                    o = properties.categories;
                    break;
                case "fields":
                    o = properties.dataFields;
                    break;
                case "contact":
                    o = properties.contactFields;
                    break;
                case "displayRule":
                    o = properties.displayRule;
                    break;
                case "anchor":
                    o = properties.anchor;
                    break;
                case "bookable":
                    o = properties.bookable;
                    break;
                // Keys that are not built in are looked up as data field names, and the field's
                // value is returned. "roomId" above is another name for externalId.
                default:
                    if (properties.dataFields != null && properties.dataFields.containsKey(propertyName)) {
                        MPDataField df = properties.dataFields.get(propertyName);
                        o = Objects.requireNonNull(df).getValue();
                    } else {
                        MPDebugLog.LogW("MPLocation", "getProperty( " + propertyName + " ) -> Unknown property key");
                    }
                    break;
            }
        }

        return o;
    }

    /**
     * Gets the type of this location.
     *
     * @return The type of this location as a string.
     */
    public String getType() {

        return properties != null ? properties.type : null;
    }

    /**
     * Gets the venue name of this location e.g. Poi "Room 1135" is associated with venue "Very Big Corp.".
     *
     * @return The venue name of this location as a string.
     */
    public String getVenue() {

        return properties != null ? properties.venue : null;
    }

    boolean hasBuildingName() {
        return properties != null && !TextUtils.isEmpty(properties.building);
    }

    @Override
    public int hashCode() {

        return Objects.hash(locationId);
    }

    /**
     * Must run after JSON deserialization. The parser leaves markerIcons and liveUpdates unset,
     * and floorIndex and displayRuleName come from setProperties.
     */
    public void initialize() {

        markerIcons = new ArrayDeque<>();
        liveUpdates= new HashMap<>();

        setProperties(properties);

        // The JSON parser sets several strings/arrays to empty/size 0 when they should actually be null.
        // Fix that.

        if( properties.aliases != null) {

            if (properties.aliases.length == 0) {
                properties.aliases = null;
            }
        }

        if( properties.categories != null) {
            if( properties.categories.isEmpty()) {
                properties.categories = null;
            }
        }

        if( properties.description != null) {
            if (properties.description.isEmpty()) {
                properties.description = null;
            }
        }

        if( properties.imageUrl != null ) {
            if( properties.imageUrl.isEmpty() ) {
                properties.imageUrl = null;
            }
        }

        if( properties.contactFields != null ) {
            if( properties.contactFields.isEmpty() ) {
                properties.contactFields = null;
            }
        }

        if( properties.dataFields != null ) {
            if( properties.dataFields.isEmpty() ) {
                properties.dataFields = null;
            }
        }
    }

   /**
     * Whether the Location can be booked.
     *
     * @return true if the Location can be booked.
     */
    public boolean isBookable(){
        return properties != null && properties.bookable != null && properties.bookable;
    }

    /**
     * Whether the info window is shown for this location.
     *
     * @return true if the info window is shown.
     */
    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * Whether the location is a point geometry or not
     * @return true if the location is a point
     */
    @Override
    public boolean isPoint(){
        return geometry instanceof MPPoint;
    }

    /**
     * Live updates are kept per domain type. An update older than the stored one is ignored. An
     * equal timestamp replaces the stored one, so the latest arrival wins among ties.
     */
    public void setLiveUpdate(LiveUpdate liveUpdate) {
        if(liveUpdate == null) return;
        String domainType = liveUpdate.getDomainType();
        if(domainType == null) return;
        final LiveUpdate prevUpdate = liveUpdates.get(domainType);
        if(prevUpdate != null && prevUpdate.getLastModifiedTimestamp() > liveUpdate.getLastModifiedTimestamp()) {
            return;
        }
        liveUpdates.put(domainType, liveUpdate);

        // Updateable position
        if(domainType.equals("position")) {
            MPPoint position = liveUpdate.getPositionProperty().getPoint();
            if(getFloorIndex() != liveUpdate.getPositionProperty().getFloorIndex()) {
                floorIndex = liveUpdate.getPositionProperty().getFloorIndex();
            }
            if(properties != null) {
                properties.anchor = position;
            }
        }
    }

    /**
     * Sets the position of the location.
     *
     * @param position the new anchor position of the location.
     */
    public void setPosition(MPPoint position){
        if(properties == null) {
            properties = new LocationDto();
        }
        properties.anchor = position;
    }

    /**
     * Sets whether the info window will be shown for this location.
     *
     * @param show true if the info window should be made visible.
     */
    public void showInfoWindow(boolean show) {
        infoWindowShown = show;
    }

    @Override
    public String toString() {
        if (MPDebugLog.isDeveloperMode() && properties != null && geometry != null)
            return locationId + ", " + properties.name + ", " + geometry + ", " + properties.floor;
        else
            return super.toString();
    }

    void setRank(int rank){
        this.rank=rank;
    }

    /**
     * Every path that replaces properties goes through here, so floorIndex and displayRuleName
     * stay in sync with them. Integer.parseInt throws NumberFormatException if the floor string is
     * not an integer, for example "1a".
     */
    private void setProperties(LocationDto properties) {
        this.properties = properties;

       if( this.properties.floor != null && !TextUtils.isEmpty(this.properties.floor) ){
           floorIndex = Integer.parseInt(this.properties.floor);
       } else {
           // Integer.MAX_VALUE means "no floor". getFloorIndex documents this value, and getPoint
           // checks for it.
           floorIndex = Integer.MAX_VALUE;
       }

       // displayRuleName is only overwritten when a rule is present, so properties without a rule
       // keep the previous name.
       if(properties.displayRule != null){
           displayRuleName = properties.displayRule.getRuleId();
       }
    }

    void setPriority(int priority) {

        this.priority=priority;
    }

    /**
     * Clears cachedPoint first so the next getPoint recomputes from the new geometry. The
     * properties object is shared with the source location, not copied.
     */
    void copyFrom(MPLocation src_location) {
        cachedPoint=null;

        setProperties(src_location.properties);
        restrictions =src_location.restrictions;
        geometry=src_location.geometry;
    }

    /**
     * Decides whether the current time falls inside the location's activeFrom..activeTo window.
     * Both bounds are Unix seconds and both are inclusive; a missing bound leaves that side open.
     * For example, with activeFrom = 1000 and activeTo = 2000, the location is active at 1000 and
     * at 2000 but not at 2001.
     */
    private static boolean isWithinActivePeriod(MPLocation location){
        Long from = null, to = null;

        if(location.properties != null) {
            from = location.properties.activeFrom;
            to = location.properties.activeTo;
        }

        long currentTimeMillis = System.currentTimeMillis();

        // The seconds value is recomputed only when the millisecond clock has moved since the
        // previous call. The cache is static, so it is shared by every location. Dividing by 1000
        // truncates, so 1999 ms becomes 1 s.
        if (lastCheckedMillis != currentTimeMillis) {
            lastCheckedMillis = currentTimeMillis;
            cachedEpochSeconds = currentTimeMillis / 1000;
        }

        long currentEpochSeconds = cachedEpochSeconds;

        // Comparing seconds with seconds matters here. Feeding milliseconds in on either side
        // would put every location outside its window.
        return (from == null || currentEpochSeconds >= from)
                && (to == null || currentEpochSeconds <= to);
    }

    final void setInfoWindowShown(boolean animated, boolean infoWindowShown) {
        this.infoWindowShown = infoWindowShown;
    }

    final MILocation toMILocation(LocationManager locationManager) {
        String lang = QuadaRix.getLanguage();
        int entityRank = rank;
        ArrayList<MITextProperty> textProperties = new ArrayList<>(exportedPropertyNames.length);
        for (String key : exportedPropertyNames) {
            switch (key) {
                case "name":
                    textProperties.add(new MITextProperty(lang, "name", getName()));
                    break;
                case "externalId":
                    String externalID = getExternalId();
                    // An empty external id is left out rather than exported as an empty text
                    // property.
                    if (externalID != null && !TextUtils.isEmpty(externalID)) {
                        textProperties.add(new MITextProperty(lang, "externalId", externalID));
                    }
                    break;
                case "fields":
                    if(properties != null && properties.dataFields != null && !properties.dataFields.isEmpty()){
                        for (Map.Entry<String, MPDataField> entry : properties.dataFields.entrySet()) {
                            String value = entry.getValue().getValue();
                            if(!value.isEmpty()) {
                                // Field keys are lower-cased with Locale.ROOT so the resulting key
                                // does not change with the device language. Fields with an empty
                                // value are not exported.
                                String keyString = entry.getKey().toLowerCase(Locale.ROOT);
                                textProperties.add(new MITextProperty(lang, keyString, value));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        int buildingRank = -1;
        MPBuildingCollection buildings = QuadaRix.getInstance().getBuildingCollection();
        String buildingId = getBuildingName();
        if (buildings != null && buildingId != null) {
            MPBuilding building = buildings.getBuildingByAdminId(buildingId);
            // A building is looked up by its admin id, taken from the building name property. Its
            // rank is then read from the location that has the building's id. If either step finds
            // nothing, the rank stays at -1.
            MPLocation buildingLocation = building != null ? locationManager.getLocationById(building.getId()) : null;
            if (buildingLocation != null) {
                buildingRank = buildingLocation.rank;
            }
        }

        int venueRank = -1;
        MPVenueCollection venues = QuadaRix.getInstance().getVenueCollection();
        String venueId = getVenue();
        if (venues != null && venueId != null) {
            MPVenue venue = venues.getVenueByName(venueId);
            MPLocation venueLocation = venue != null ? locationManager.getLocationById(venue.getId()) : null;
            if (venueLocation != null) {
                venueRank = venueLocation.rank;
            }
        }

        // A location with no resolvable building inherits the venue's rank. If there is no venue
        // rank either, it falls back to its own rank, so the building rank is never left at -1
        // when the location has a rank.
        if (buildingRank == -1) {
            buildingRank = venueRank != -1 ? venueRank : entityRank;
        }

        // A null alias array becomes an empty list because the exported location takes a list, not
        // null.
        String[] aliases = getAliases();
        final ArrayList<String> aliasesList;
        if(aliases == null){
            aliasesList = new ArrayList<>(0);
        } else {
            aliasesList = new ArrayList<>(aliases.length);
            Collections.addAll(aliasesList, aliases);
        }

        ArrayList<Integer> locationGroupsList;
        if (properties != null && properties.categories != null && !properties.categories.isEmpty()) {
            locationGroupsList = new ArrayList<>(properties.categories.size());
            for (Map.Entry<String, String> category : properties.categories.entrySet()) {
                String categoryId = category.getKey();
                if (!TextUtils.isEmpty(categoryId)) {
                    // Categories with no known group index (-1) or an empty id are dropped rather
                    // than exported.
                    int groupIndex = locationManager.getGroupIndex(categoryId);
                    if (groupIndex != -1) {
                        locationGroupsList.add(groupIndex);
                    }
                }
            }
        } else {
            locationGroupsList = new ArrayList<>(0);
        }

        EnumSet<MILocationStatus> entityStatus = EnumSet.noneOf(MILocationStatus.class);
        if (isActive()) entityStatus.add(MILocationStatus.ACTIVE);

        // FORCEINACTIVE depends only on the time window. A location with a disabled status bit but
        // a valid period gets neither ACTIVE nor FORCEINACTIVE.
        boolean activePeriod = isWithinActivePeriod(this);
        if (!activePeriod) entityStatus.add(MILocationStatus.FORCEINACTIVE);

        // A missing status counts as searchable
        if (properties != null && (properties.status == null || (properties.status & 0x02) != 0)) {
            entityStatus.add(MILocationStatus.SEARCHABLE);
        }

        MIBaseType mibaseType = MIBaseType.POI;

        if(properties!=null && properties.locationType!=null) {
            switch (properties.locationType) {
                case "building":
                    mibaseType = MIBaseType.BUILDING;
                    break;
                case "poi":
                    mibaseType = MIBaseType.POI;
                    break;
                case "floor":
                    mibaseType = MIBaseType.FLOOR;
                    break;
                case "area":
                    mibaseType = MIBaseType.AREA;
                    break;
                case "room":
                    mibaseType = MIBaseType.ROOM;
                    break;
                case "asset":
                    mibaseType = MIBaseType.ASSET;
                    break;
                case "venue":
                    mibaseType = MIBaseType.VENUE;
                    break;
            }
        }

        MPPoint mpPoint = getPoint();
        MIGeometry miGeometry;

        // iType 0, 4 and 5 are the same codes getPoint uses for point, polygon and multipolygon.
        // Any other code exports a zero coordinate with zero-size bounds.
        switch (geometry.getIType()) {
            case 0:
                miGeometry = new MIGeometry(mpPoint.getMICoordinate(), ((MPPoint) geometry).getBounds());
                break;
            case 4:
                miGeometry = new MIGeometry(mpPoint.getMICoordinate(), ((MPPolygonGeometry) geometry).getCoordinateBounds());
                break;
            case 5:
                miGeometry = new MIGeometry(mpPoint.getMICoordinate(), ((MPMultiPolygonGeometry) geometry).getCoordinateBounds());
                break;

            default:
                miGeometry = new MIGeometry(zeroCoordinate(), new MICoordinateBounds(zeroCoordinate(), zeroCoordinate()));
        }

        // Only locations that belong to a building pass on their floor index
        float mpFloorIndex = 0;
        if (properties != null && properties.building != null && !TextUtils.isEmpty(properties.building)) {
            mpFloorIndex = this.floorIndex;
        }

        return new MILocation(entityRank, buildingRank, aliasesList, locationGroupsList, entityStatus,
                mibaseType, textProperties, miGeometry,
                mpFloorIndex, locationManager.getPoiTypeIndex(getType()), priority, getBuildingName() != null && getBuildingName() != null && !getBuildingName().isEmpty());
    }

    /**
     * Clears both the geometry's own cache and the point cache, so bounds and position are derived
     * again on next use.
     */
    final void resetGeometry() {
        if (geometry != null) {
            geometry.clearCache();
        }
        cachedPoint = null;
    }
}
