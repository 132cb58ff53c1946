/*
 * Models one leg of a route as parsed from routing-engine JSON by the nested deserializer, and
 * derives map-ready forms from it on demand. Raw data such as locations, geometry coordinates,
 * highway, abutters and travel mode is held in fields. MPPoint and MPLatLng views, locality,
 * highway code and vehicle code are computed lazily and cached, with -1 or null meaning not yet
 * computed. Setters for locations, geometry, abutters, highway and travel mode reset or recompute
 * the caches built from them. setSteps turns a step into an aggregate of nested steps, merging
 * their geometry, endpoints, distance and duration.
 */
package com.quadarix.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a single route step for a section of a route.
 */
public class MPRouteStep
{
    /**
     * Cached MPPoint and MPLatLng forms of the start and end locations; they stay null until first
     * requested and are cleared by clearPointCaches whenever a location is set.
     */
    private MPPoint startPoint;
    private MPPoint endPoint;
    private MPLatLng startGLatLng;
    private MPLatLng endGLatLng;
    /**
     * Both lists are built lazily from geometry by getPoints and getLatLngs, and reset to null by
     * clearLatLngCaches.
     */
    private List<MPPoint> points; // All points of this routeStep as MPPoint
    private List<MPLatLng> latLngs; // All points of this routeStep as MPLatLng
    /**
     * Lazily computed codes, with -1 meaning not computed yet; the getters recompute while the
     * value is negative, and the matching setters refresh them.
     */
    private int locality = -1;
    private int highwayCode = -1;
    private int travelModeVehicle = -1;

    /**
     * This and the duration below default to a zero-valued property, so getDistance and
     * getDuration work when the JSON omits these keys; the deserializer replaces them only when
     * the key is present and non-null.
     */
    @SerializedName("distance") private MPRouteProperty distanceProperty = new MPRouteProperty(0, null, null);
    @SerializedName("duration") private MPRouteProperty durationProperty = new MPRouteProperty(0, null, null);
    @SerializedName("start_location") public MPRouteCoordinate startLocation;
    @SerializedName("end_location") public MPRouteCoordinate endLocation;
    @SerializedName("polyline") private MPRoutePolyline polyline;
    /**
     * addGeometry, setGeometry, replaceGeometryWithPolyline and setSteps all extend or rebuild
     * this list.
     */
    @SerializedName("geometry") private List<MPRouteCoordinate> geometry = new ArrayList<>(); // Can contain multiple coordinates (with floor x,y,z) that make up a linestring, as returned by the routing engine
    @SerializedName("maneuver") private String maneuver;
    @SerializedName("highway") private String highway;
    @SerializedName("abutters") private String abutters;
    @SerializedName("travel_mode") private String travelMode;
    @SerializedName("available_travel_modes") private List<String> availableTravelModes = new ArrayList<>();
    @SerializedName("transit_details") private MPTransitDetails transitDetails;
    /**
     * Nested sub-steps; the deserializer fills this field directly, whereas setSteps also merges
     * their geometry and totals into this step.
     */
    @SerializedName("steps") private List<MPRouteStep> steps = new ArrayList<>();

    @SerializedName("html_instructions") private String htmlInstructions;

    /**
     * an indication of how the route step's polyline adheres to venue ways (paths) e.g: walkways, elevators, stairs.
     * Provides information about the areas that the step is located within.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Locality {}

    /**
     * Indicates that the route step's polyline is completely outside of the venue.
     */
    public static final int IS_OUTSIDE_VENUE = 0;

    /**
     * Indicates that the route step's polyline is completely adhered to an outside venue way (a path such as a
     * walkway, an alley etc.).
     */
    public static final int IS_OUTSIDE_ON_VENUE = 1;

    /**
     * Indicates that the route step's polyline is located inside of one or more venue ways such as elevators, stairs and rooms.
     */
    public static final int IS_INSIDE = 2;

    /**
     * Deserializes a route step field by field, building the html instructions from the maneuver when none are given.
     */
    static class CustomDeserializer implements JsonDeserializer<MPRouteStep> {

        /**
         * Builds the step through setters rather than plain field reflection, so the highway code,
         * locality and vehicle code are computed as their fields arrive; keys that are missing or
         * JSON null leave the field defaults in place.
         */
        @Override
        public MPRouteStep deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

            JsonObject jo = je.getAsJsonObject();

            MPRouteStep routeStep = new MPRouteStep();

            JsonElement tmp;

            tmp = jo.get("distance");
            if (tmp != null && !tmp.isJsonNull())
            {
                routeStep.setDistanceProperty((MPRouteProperty)jdc.deserialize(tmp, MPRouteProperty.class));
            }

            tmp = jo.get("duration");
            if (tmp != null && !tmp.isJsonNull())
            {
                routeStep.setDurationProperty((MPRouteProperty)jdc.deserialize(tmp, MPRouteProperty.class));
            }

            tmp = jo.get("start_location");
            if (tmp != null && !tmp.isJsonNull())
            {
                routeStep.setStartLocation((MPRouteCoordinate)jdc.deserialize(tmp, MPRouteCoordinate.class));
            }

            tmp = jo.get("end_location");
            if (tmp != null && !tmp.isJsonNull())
            {
                routeStep.setEndLocation((MPRouteCoordinate)jdc.deserialize(tmp, MPRouteCoordinate.class));
            }

            // getAsJsonArray gives null for an absent key, and throws ClassCastException if the
            // key holds a non-array value; each element is deserialized through the context in
            // order.
            tmp = jo.getAsJsonArray("geometry");
            if (tmp != null && !tmp.isJsonNull())
            {
                List<MPRouteCoordinate> geometry = new ArrayList<>();

                for (JsonElement jeCoords : jo.getAsJsonArray("geometry"))
                {
                    MPRouteCoordinate coords = (MPRouteCoordinate)jdc.deserialize(jeCoords, MPRouteCoordinate.class);
                    geometry.add(coords);
                }

                routeStep.setGeometry(geometry);
            }

            tmp = jo.get("highway");
            if (tmp != null && !tmp.isJsonNull())
            {
                routeStep.setHighway(tmp.getAsString());
            }

            tmp = jo.get("abutters");
            if (tmp != null && !tmp.isJsonNull())
            {
                routeStep.setAbutters(tmp.getAsString());
            }

            tmp = jo.get("maneuver");
            if (tmp != null && !tmp.isJsonNull())
            {
                routeStep.setManeuver(tmp.getAsString());
            }

            // The fallback must run after highway, maneuver and end_location are set, because
            // constructHtmlInstructions reads all three.
            tmp = jo.get("html_instructions");
            if (tmp != null && !tmp.isJsonNull())
            {
                routeStep.setHtmlInstructions(tmp.getAsString());
            }
            else
            {
                routeStep.setHtmlInstructions(routeStep.constructHtmlInstructions());
            }

            if (jo.get("travel_mode") != null && !jo.get("travel_mode").isJsonNull())
            {
                routeStep.setTravelMode(jo.get("travel_mode").getAsString());
            }

            if (jo.get("polyline") != null && !jo.get("polyline").isJsonNull())
            {
                routeStep.setPolyline((MPRoutePolyline)jdc.deserialize(jo.get("polyline"), MPRoutePolyline.class));
            }

            // Nested steps are deserialized one by one through the context and assigned straight
            // to the field, bypassing setSteps, so this step's geometry, distance and duration
            // stay as given in the JSON.
            tmp = jo.getAsJsonArray("steps");
            if (tmp != null && !tmp.isJsonNull())
            {
                List<MPRouteStep> steps = new ArrayList<>();
                for (JsonElement jeStep : tmp.getAsJsonArray())
                {
                    MPRouteStep nestedRouteStep = (MPRouteStep)jdc.deserialize(jeStep, MPRouteStep.class);
                    steps.add(nestedRouteStep);
                }

                routeStep.steps = steps;
            }

            tmp = jo.get("transit_details");
            if (tmp != null && !tmp.isJsonNull())
            {
                routeStep.setTransitDetails((MPTransitDetails)jdc.deserialize(tmp, MPTransitDetails.class));
            }

            tmp = jo.getAsJsonArray("available_travel_modes");
            if (tmp != null && !tmp.isJsonNull())
            {
                List<String> availableTravelModes = new ArrayList<>();
                for (JsonElement jeAvailableTravelMode : tmp.getAsJsonArray())
                {
                    availableTravelModes.add(jeAvailableTravelMode.getAsString());
                }
                routeStep.setAvailableTravelModes(availableTravelModes);
            }

            return routeStep;
        }
    }

    /**
     * Maps a maneuver name to its instruction text; both u-turn directions share one phrase, and
     * names not listed give null.
     */
    private static final Map<String, String> maneuverTexts = new HashMap<String, String>()
    {{
        put("straight", "Continue straight ahead");
        put("turn-left", "Turn left");
        put("turn-right", "Turn right");
        put("turn-sharp-left", "Turn sharp left");
        put("turn-sharp-right", "Turn sharp right");
        put("turn-slight-left", "Turn slight left");
        put("turn-slight-right", "Turn slight right");
        put("uturn-left", "Turn around");
        put("uturn-right", "Turn around");
    }};

    /**
     * Builds the instruction text: a null or empty maneuver gives an empty string, a highway of
     * "steps" or "elevator" names the end floor, and any other highway uses maneuverTexts.
     * Example: maneuver "turn-left" with no highway gives "Turn left", while the same maneuver
     * with highway "elevator" and end floor name "2" gives "Take elevator to 2".
     */
    protected String constructHtmlInstructions()
    {
        String html_instructions = "";

        if (getManeuver() != null && getManeuver().length() > 0)
        {
            String maneuver = getManeuver();

            // getHighway turns null into an empty string, so these equals calls never see null;
            // the highway check takes precedence over the maneuver text.
            if (getHighway().equals("steps"))
            {
                html_instructions = Strings.newStringBuilder("Take stairs to level ").append(getEndFloorName()).toString();
            }
            else if (getHighway().equals("elevator"))
            {
                html_instructions = Strings.newStringBuilder("Take elevator to ").append(getEndFloorName()).toString();
            }
            else
            {
                html_instructions = maneuverTexts.get(maneuver);
            }
        }

        return html_instructions;
    }

    /**
     * Drops the cached start and end MPPoint and MPLatLng objects, so the next getter rebuilds
     * them from the current locations.
     */
    private void clearPointCaches()
    {
        startPoint = null;
        endPoint = null;
        startGLatLng = null;
        endGLatLng = null;
    }

    /**
     * Drops the per-coordinate lists, so getPoints and getLatLngs rebuild them from the current
     * geometry.
     */
    private void clearLatLngCaches()
    {
        points = null;
        latLngs = null;
    }

    /**
     * Converts the <code>abutters</code> string to {@link MPRouteStep.Locality}.
     *
     * @return - A value indicating the routeStep points location.
     */
    private int parseLocality()
    {
        // Null or empty abutters count as outside the venue. Matching ignores case, so
        // "insidebuilding" gives IS_INSIDE; any unrecognised text also falls back to IS_INSIDE
        // after a debug assertion.
        int value = MPRouteStep.IS_OUTSIDE_VENUE;
        if (abutters != null && !abutters.isEmpty()) {
            if (abutters.equalsIgnoreCase("OutsideOnVenue")) value = MPRouteStep.IS_OUTSIDE_ON_VENUE;
            else if (abutters.equalsIgnoreCase("InsideBuilding")) value = MPRouteStep.IS_INSIDE;
            else
            {
                value = MPRouteStep.IS_INSIDE;
                MPDebugLog.Assert(false, "Unknown abutters value");
            }
        }
        return value;
    }

    public MPRouteStep() { }

    /**
     * Field-by-field copy in which the lists, locations, polyline and properties are the same
     * objects as in the source, so a change made through one step shows in the other. The codes
     * are recomputed here rather than copied, and the point and lat/lng caches start empty.
     */
    public MPRouteStep(MPRouteStep copy)
    {
        this.distanceProperty = copy.getDistanceProperty();
        this.durationProperty = copy.getDurationProperty();
        this.startLocation = copy.getStartLocation();
        this.endLocation = copy.getEndLocation();
        this.geometry = copy.getGeometry();
        this.highway = copy.getHighway();
        this.abutters = copy.getAbutters();
        this.htmlInstructions = copy.getHtmlInstructions();
        this.maneuver = copy.getManeuver();
        this.travelMode = copy.getTravelMode();
        this.polyline = copy.getPolyline();
        this.steps = copy.getSteps();
        this.transitDetails = copy.getTransitDetails();
        this.availableTravelModes = copy.getAvailableTravelModes();

        this.travelModeVehicle = MPTravelMode.toVehicle(this.travelMode);
        this.highwayCode = MPHighway.toCode(this.highway);
        this.locality = parseLocality();
    }

    /**
     * Appends all the coordinates, creating the list if needed, then clears the list caches so
     * points and latLngs include the new coordinates.
     */
    public void addGeometry(List<MPRouteCoordinate> geometry)
    {
        if (this.geometry == null)
        {
            this.geometry = new ArrayList<>(1);
        }

        this.geometry.addAll(geometry);

        clearLatLngCaches();
    }

    /**
     * Single-coordinate form of addGeometry, with the same cache reset.
     */
    public void addGeometry(MPRouteCoordinate coords)
    {
        if (this.geometry == null)
        {
            this.geometry = new ArrayList<>(1);
        }

        this.geometry.add(coords);

        clearLatLngCaches();
    }

    public List<String> getAvailableTravelModes()
    {
        return availableTravelModes;
    }

    /**
     * Built once from endLocation and then cached, so endLocation must be set; a later
     * setEndLocation or setStartLocation clears the cache.
     */
    public MPLatLng getEndGLatLng()
    {
        if (endGLatLng == null)
        {
            endGLatLng = new MPLatLng(endLocation.getLat(),endLocation.getLng());
        }
        return endGLatLng;
    }

    public MPLatLng getStartGLatLng()
    {
        if (startGLatLng == null)
        {
            startGLatLng = new MPLatLng(startLocation.getLat(),startLocation.getLng());
        }
        return startGLatLng;
    }

    /**
     * A null property, for example after setDistanceProperty(null), is replaced by a zero-valued
     * one, so this returns 0.
     */
    public float getDistance()
    {
        if (distanceProperty == null) distanceProperty = new MPRouteProperty(0);

        return distanceProperty.getValue();
    }

    /**
     * Returns a {@link MPRouteProperty} with the distance of this route step. The {@link MPRouteProperty}
     * holds the distance value along with distance measuring system and textual representation.
     *
     * @return A {@link MPRouteProperty} with the distance of this route step.
     */
    public MPRouteProperty getDistanceProperty()
    {
        return distanceProperty;
    }

    public float getDuration()
    {
        if (durationProperty == null) durationProperty = new MPRouteProperty(0);

        return durationProperty.getValue();
    }

    /**
     * Returns a {@link MPRouteProperty} with the estimated duration for this route step. The {@link MPRouteProperty}
     * holds the duration value along with duration measuring system and textual representation.
     *
     * @return A {@link MPRouteProperty} with the duration for this route step.
     */
    public MPRouteProperty getDurationProperty()
    {
        return durationProperty;
    }

    public MPRouteCoordinate getEndLocation()
    {
        return endLocation;
    }

    /**
     * When endLocation is unset, the last geometry coordinate is stored into endLocation itself,
     * so later getEndLocation and getEndFloorName calls see it too; geometry must then be
     * non-empty.
     */
    public MPPoint getEndPoint()
    {
        if (endPoint == null)
        {
            if (endLocation == null)
            {
                // Use last point of geometry
                endLocation = geometry.get(geometry.size()-1);
            }

            endPoint = new MPPoint(endLocation.getLat(), endLocation.getLng(), endLocation.getFloorIndex());
        }
        return endPoint;
    }

    public String getEndFloorName()
    {
        return endLocation.getFloorName();
    }

    public List<MPRouteCoordinate> getGeometry()
    {
        return geometry;
    }

    public String getHighway()
    {
        // Returns an empty string for a missing highway, so callers can compare with equals
        // without a null check.
        return (highway == null) ? "" : highway;
    }

    /**
     * Recomputed only while the cached code is negative; otherwise setHighway keeps it current.
     */
    public int getHighwayCode()
    {
        if (highwayCode < 0)
        {
            highwayCode = MPHighway.toCode(highway);
        }
        return highwayCode;
    }

    public String getHtmlInstructions()
    {
        return htmlInstructions;
    }

    public String getAbutters()
    {
        return (abutters == null) ? "" : abutters;
    }

    /**
     * Returns a measurement of how this routeStep adheres to real venue ways like walkways, stairs and elevators.
     *
     * @return An {@link MPRouteStep.Locality} indicating the how this routeStep adheres to the venue ways.
     */
    @Locality
    public int getLocality()
    {
        // parseLocality returns 0, 1 or 2, so once computed the value is kept until setAbutters
        // recomputes it; the three is-checks below use the same lazy step before comparing.
        if (locality < 0)
        {
            locality = parseLocality();
        }

        return locality;
    }

    /**
     * Checks to see if this routeStep is INSIDE a building.
     *
     * @return True if this routeStep is INSIDE a building. False otherwise.
     */
    public boolean isInsideBuilding()
    {
        if (locality < 0)
        {
            locality = parseLocality();
        }

        return locality == IS_INSIDE;
    }

    /**
     * Checks to see if this routeStep is adhering to a real OUTSIDE venue way.
     *
     * @return True if this routeStep is OUTSIDE on a venue way. False otherwise.
     */
    public boolean isOutsideOnVenue()
    {
        if (locality < 0)
        {
            locality = parseLocality();
        }

        return locality == IS_OUTSIDE_ON_VENUE;
    }

    /**
     * Checks to see if this routeStep is OUTSIDE a venue.
     *
     * @return True if this routeStep is OUTSIDE a venue. False otherwise.
     */
    public boolean isOutsideVenue()
    {
        if (locality < 0)
        {
            locality = parseLocality();
        }

        return locality == IS_OUTSIDE_VENUE;
    }

    public String getManeuver()
    {
        return maneuver;
    }

    /**
     * With geometry present there is one MPLatLng per coordinate, in order; with geometry null
     * there are two entries from the start and end locations, which must both be set. An empty
     * geometry list gives an empty result, not the fallback.
     */
    public List<MPLatLng> getLatLngs()
    {
        if (latLngs == null)
        {
            latLngs = new ArrayList<>(geometry != null ? geometry.size() : 2);
            if (geometry != null)
            {
                for (MPRouteCoordinate geoPoint : geometry)
                {
                    latLngs.add(new MPLatLng(geoPoint.getLat(), geoPoint.getLng()));
                }
            }
            else
            {
                // Add start & end MPRouteCoordinates instead
                latLngs.add(new MPLatLng(startLocation.getLat(), startLocation.getLng()));
                latLngs.add(new MPLatLng(endLocation.getLat(), endLocation.getLng()));
            }
        }

        return latLngs;
    }

    /**
     * Same construction as getLatLngs, but each point also keeps its coordinate's floor index.
     */
    public List<MPPoint> getPoints()
    {
        if (points == null)
        {
            points = new ArrayList<>(geometry != null ? geometry.size() : 2);
            if (geometry != null)
            {
                for (MPRouteCoordinate geoPoint : geometry)
                {
                    points.add(new MPPoint(geoPoint.getLat(), geoPoint.getLng(), geoPoint.getFloorIndex()));
                }
            }
            else
            {
                // Add start & end MPRouteCoordinates instead
                points.add(new MPPoint(startLocation.getLat(), startLocation.getLng(), startLocation.getFloorIndex()));
                points.add(new MPPoint(endLocation.getLat(), endLocation.getLng(), endLocation.getFloorIndex()));
            }
        }

        return points;
    }

    public MPRoutePolyline getPolyline() {
        return polyline;
    }

    public MPRouteCoordinate getStartLocation() {
        return startLocation;
    }

    /**
     * Mirror of getEndPoint, using the first geometry coordinate as the fallback start.
     */
    public MPPoint getStartPoint()
    {
        if (startPoint == null)
        {
            if (startLocation == null)
            {
                // Use first point of geometry
                startLocation = geometry.get(0);
            }

            startPoint = new MPPoint(startLocation.getLat(), startLocation.getLng(), startLocation.getFloorIndex());
        }
        return startPoint;
    }

    public List<MPRouteStep> getSteps() {
        return steps;
    }

    public MPTransitDetails getTransitDetails() {
        return transitDetails;
    }

    public String getStartFloorName()
    {
        return startLocation.getFloorName();
    }

    public String getTravelMode()
    {
        // A null travel mode reads as "WALKING" here, while getTravelModeVehicle converts the raw
        // field.
        return (travelMode == null) ? "WALKING" : travelMode;
    }

    /**
     * Returns the travel mode of this route step as a vehicle code.
     *
     * @return The vehicle code of the travel mode.
     */
    public int getTravelModeVehicle()
    {
        if (travelModeVehicle < 0)
        {
            travelModeVehicle = MPTravelMode.toVehicle(travelMode);
        }
        return travelModeVehicle;
    }

    /**
     * Rebuilds geometry from the polyline's points, keeping their order, and does nothing when
     * there is no polyline; the start and end point caches are left as they are.
     */
    public void replaceGeometryWithPolyline()
    {
        if (polyline != null)
        {
            MPPoint[] points = polyline.getPoints();
            final int length = points.length;

            geometry = new ArrayList<>(length);

            for (int i = 0; i < length; i++)
            {
                geometry.add(i, new MPRouteCoordinate(points[i]));
            }

            clearLatLngCaches();
        }
    }

    /**
     * Recomputes locality right away, so the cached value matches the new abutters.
     */
    public void setAbutters(String abutters)
    {
        this.abutters = abutters;
        locality = parseLocality();
    }

    public void setAvailableTravelModes(List<String> availableTravelModes) {
        this.availableTravelModes = availableTravelModes;
    }

    public void setDistanceProperty(MPRouteProperty distanceProperty) {
        this.distanceProperty = distanceProperty;
    }

    public void setDurationProperty(MPRouteProperty durationProperty) {
        this.durationProperty = durationProperty;
    }

    public void setEndLocation(MPRouteCoordinate endLocation)
    {
        this.endLocation = endLocation;
        clearPointCaches();
    }

    public void setGeometry(List<MPRouteCoordinate> geometry)
    {
        this.geometry = geometry;
        clearLatLngCaches();
    }

    public void setHighway(String highway)
    {
        this.highway = highway;
        highwayCode = MPHighway.toCode(highway);
    }

    public void setHtmlInstructions(String htmlInstructions) {
        this.htmlInstructions = htmlInstructions;
    }

    public void setManeuver(String maneuver) {
        this.maneuver = maneuver;
    }

    public void setPolyline(MPRoutePolyline polyline) {
        this.polyline = polyline;
    }

    public void setStartLocation(MPRouteCoordinate startLocation)
    {
        this.startLocation = startLocation;
        clearPointCaches();
    }

    /**
     * Makes this step an aggregate. Its geometry becomes the nested steps' geometry joined in
     * order, or each step's start and end where it has none; its endpoints come from the first and
     * last step, and distance and duration become sums. Example: steps with distances 10 and 15
     * and durations 3 and 4 give 25 and 7. A null list changes nothing, and a non-null list must
     * not be empty.
     */
    public void setSteps(List<MPRouteStep> steps)
    {
        if (steps != null)
        {
            clearLatLngCaches();
            clearPointCaches();

            this.steps = steps;

            this.geometry = new ArrayList<>();

            int totalDistanceMeters = 0;
            int totalDurationMillis = 0;

            for (MPRouteStep step : steps)
            {
                totalDistanceMeters += step.getDistance();
                totalDurationMillis += step.getDuration();

                if (step.geometry != null && step.geometry.size() > 0)
                {
                    this.geometry.addAll(step.geometry);
                }
                else
                {
                    // A step without geometry contributes its start and end points, which may
                    // themselves come from its stored locations.
                    this.geometry.add(new MPRouteCoordinate(step.getStartPoint()));
                    this.geometry.add(new MPRouteCoordinate(step.getEndPoint()));
                }
            }

            // getStartPoint and getEndPoint may fill a nested step's locations from its geometry
            // when they are unset.
            MPPoint start = steps.get(0).getStartPoint();
            MPPoint end = steps.get(steps.size() - 1).getEndPoint();

            // New coordinates built from these points replace any earlier locations; because the
            // point caches were cleared at the top, the next point getters rebuild from these
            // values.
            this.startLocation = new MPRouteCoordinate(start.getLat(), start.getLng(), start.getFloorIndex());
            this.endLocation = new MPRouteCoordinate(end.getLat(), end.getLng(), end.getFloorIndex());

            this.distanceProperty = new MPRouteProperty(totalDistanceMeters);
            this.durationProperty = new MPRouteProperty(totalDurationMillis);
        }
    }

    public void setTransitDetails(MPTransitDetails transitDetails) {
        this.transitDetails = transitDetails;
    }

    public void setTravelMode(String travelMode)
    {
        this.travelMode = travelMode;
        travelModeVehicle = MPTravelMode.toVehicle(travelMode);
    }

    /**
     * Delegates to Object.toString, which gives the class name and identity hash rather than the
     * step's contents.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
