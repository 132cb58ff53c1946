package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A route made of legs. Bounds are held twice. latLngBounds is set only by the constructors.
 * bounds holds the "bounds" JSON object, which Gson fills as a map because the field is typed
 * Object. getLatLngBounds rebuilds from that map when latLngBounds is null.
 */
public class MPRoute {
    @SerializedName("bounds")
    private final Object bounds;
    private final MPLatLngBounds latLngBounds;
    @SerializedName("legs")
    private final List<MPRouteLeg> legs;
    @SerializedName("copyrights")
    private String copyrights;
    @SerializedName("warnings")
    private String[] warnings;
    @SerializedName("restrictions")
    private String[] restrictions;
    @SerializedName("summary")
    private String summary;

    public MPRoute(List<MPRouteLeg> legs) {
        this.legs = legs;
        this.latLngBounds = computeBounds(legs);
        this.bounds = latLngBounds == null ? null : boundsToMap(latLngBounds);
        // The text is "Map data ©" followed by the current four-digit year.
        this.copyrights = Strings.newStringBuilder("Map data \u00a9")
                .append(Calendar.getInstance().get(Calendar.YEAR)).toString();
    }

    MPRoute(List<MPRouteLeg> legs, MPRoute primaryRoute, MPRoute besideTransitRoute) {
        this.legs = legs;
        this.latLngBounds = computeBounds(legs);
        this.bounds = latLngBounds == null ? null : boundsToMap(latLngBounds);

        if (primaryRoute.getCopyrights() != null) {
            // Equal texts are kept once so the same source is not listed twice.
            this.copyrights = besideTransitRoute.getCopyrights() == null || primaryRoute.getCopyrights()
                    .equals(besideTransitRoute.getCopyrights()) ? primaryRoute.getCopyrights() :
                    primaryRoute.getCopyrights() + ", " + besideTransitRoute.getCopyrights();
        } else if (besideTransitRoute.getCopyrights() != null) {
            this.copyrights = besideTransitRoute.getCopyrights();
        } else if (copyrights == null || copyrights.isEmpty()) {
            this.copyrights = Strings.newStringBuilder("Map data \u00a9")
                    .append(Calendar.getInstance().get(Calendar.YEAR)).toString();
        }
        // mergeArrays never returns null, so warnings and restrictions are non-null after this
        // constructor even when neither input route had any.
        this.warnings = mergeArrays(primaryRoute.getWarnings(), besideTransitRoute.getWarnings());
        this.restrictions =
                mergeArrays(primaryRoute.getRestrictions(), besideTransitRoute.getRestrictions());
        this.summary = primaryRoute.getSummary();
    }

    /**
     * Find the nearest leg and step to a point.
     *
     * @param point      the origin point
     * @param floorIndex the floor index on which the route is
     * @return the nearest segment path; leg and step stay -1 if not found
     */
    public MPRouteSegmentPath findNearestSegmentPathFromPoint(MPPoint point, int floorIndex) {
        MPRouteSegmentPath result = new MPRouteSegmentPath();
        // Scans every segment between consecutive polyline points of each step on the requested
        // floor. A step with fewer than two points contributes nothing. Distance is measured to
        // the projection on the segment, so the nearest spot can lie between vertices.
        double dbMinPointsDistance = Double.MAX_VALUE;
        // find the nearest line segment
        for (int legIdx = 0; legIdx < legs.size(); legIdx++) {
            final MPRouteLeg leg = legs.get(legIdx);

            for (int stepIdx = 0; stepIdx < leg.getSteps().size(); stepIdx++) {
                // Get step
                MPRouteStep step = leg.getSteps().get(stepIdx);
                // Must filter by floor index
                if (step.getEndLocation().getFloorIndex() != floorIndex) {
                    // The floor is read from the step's end location, a double, and compared to
                    // the int floorIndex: 1.0 matches 1, 1.5 matches nothing.
                    continue;
                }

                final List<MPRouteCoordinate> polyline = step.getGeometry();

                // loop the route step polyline
                for (int lineIdx = 1; lineIdx < polyline.size(); lineIdx++) {
                    MPLatLng line1 = polyline.get(lineIdx - 1).getLatLng();
                    MPLatLng line2 = polyline.get(lineIdx).getLatLng();
                    // Calculate the projection
                    MPLatLng projLatLng =
                            PointProjector.projectOntoSegment(point.getLatLng(), line1, line2);
                    double proposedDistance =
                            GeoMath.haversineDistance(point.getLatLng(), projLatLng);

                    // If distance is less than current
                    if (proposedDistance < dbMinPointsDistance) {
                        // Set new shortest distance and indexes
                        dbMinPointsDistance = proposedDistance;
                        result.leg = legIdx;
                        result.projection = projLatLng;
                        // the step index is only set for legs that are not QuadaRix legs
                        if (!leg.isQuadaRix()) {
                            result.step = stepIdx;
                        }
                    } else if (proposedDistance == dbMinPointsDistance) {
                        // On an exact tie only the projection moves to the later segment; leg and
                        // step keep the earlier match.
                        result.projection = projLatLng;
                    }
                }
            }
        }

        // If no step is on the floor, leg and step stay -1 and projection stays null.
        return result;
    }

    /**
     * Builds the same nested shape Gson produces for the "bounds" JSON object, so getLatLngBounds
     * reads either source the same way. Keys are "southwest" and "northeast", each holding "lat"
     * and "lng".
     */
    static LinkedTreeMap<String, LinkedTreeMap<String, Double>> boundsToMap(
            MPLatLngBounds latLngBounds) {
        LinkedTreeMap<String, LinkedTreeMap<String, Double>> result = new LinkedTreeMap<>();
        LinkedTreeMap<String, Double> southWest = new LinkedTreeMap<>();
        LinkedTreeMap<String, Double> northEast = new LinkedTreeMap<>();
        southWest.put("lat", latLngBounds.getSouthWest().getLat());
        southWest.put("lng", latLngBounds.getSouthWest().getLng());
        northEast.put("lat", latLngBounds.getNorthEast().getLat());
        northEast.put("lng", latLngBounds.getNorthEast().getLng());
        result.put("southwest", southWest);
        result.put("northeast", northEast);

        return result;
    }

    /**
     * Includes every LatLng of every leg; returns null for a null or empty list.
     */
    static MPLatLngBounds computeBounds(List<MPRouteLeg> legs) {
        MPLatLngBounds bounds = null;
        if (legs != null && !legs.isEmpty()) {
            MPLatLngBounds.Builder builder = new MPLatLngBounds.Builder();
            for (MPRouteLeg leg : legs) {
                for (MPLatLng latLng : leg.getLatLngs()) {
                    builder.include(latLng);
                }
            }
            bounds = builder.build();
        }
        return bounds;
    }

    /**
     * Concatenates array1 then array2, keeping duplicates. A null array counts as empty. The
     * result is always a new array, empty when both inputs are null.
     */
    static String[] mergeArrays(String[] array1, String[] array2) {
        String[] result;
        if (array1 != null && array2 != null) {
            List<String> collection = new ArrayList<>();
            Collections.addAll(collection, array1);
            Collections.addAll(collection, array2);
            result = new String[collection.size()];
            collection.toArray(result);
        } else if (array1 == null && array2 != null) {
            List<String> collection = new ArrayList<>();
            Collections.addAll(collection, array2);
            result = new String[collection.size()];
            collection.toArray(result);
        } else if (array2 == null && array1 != null) {
            List<String> collection = new ArrayList<>();
            Collections.addAll(collection, array1);
            result = new String[collection.size()];
            collection.toArray(result);
        } else {
            result = new String[] { };
        }

        return result;
    }

    /**
     * Get the bounds of the route.
     *
     * @return the bounds of the route
     */
    public Object getBounds() {
        return bounds;
    }

    /**
     * Get a flat list of steps collapsed from all legs in the order they appear.
     *
     * @return a flat steps list
     */
    public List<MPRouteStep> getCollapsedSteps() {
        // Counts the steps first so the list is sized once before copying.
        int count = 0;
        for (MPRouteLeg leg : legs) {
            count += leg.getSteps().size();
        }
        List<MPRouteStep> steps = new ArrayList<>(count);
        for (MPRouteLeg leg : legs) {
            steps.addAll(leg.getSteps());
        }
        return steps;
    }

    /**
     * Get the copyright text.
     *
     * @return the copyright text
     */
    public String getCopyrights() {
        return this.copyrights;
    }

    /**
     * Get the total length of the route.
     *
     * @return the total length of the route
     */
    public int getDistance() {
        // The running total is cast to int after each leg, so each leg's fraction is dropped: legs
        // of 2.7 and 2.7 give 4, not 5.
        int distance = 0;
        for (MPRouteLeg leg : legs) {
            distance = (int) (leg.getDistance() + distance);
        }
        return distance;
    }

    /**
     * Get the total duration of the route.
     *
     * @return the total duration of the route
     */
    public int getDuration() {
        // Same per-leg truncation as getDistance.
        int duration = 0;
        for (MPRouteLeg leg : legs) {
            duration = (int) (leg.getDuration() + duration);
        }
        return duration;
    }

    void setRestrictions(String[] restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * Get the bounds of the route.
     *
     * @return the bounds of the route
     */
    @SuppressWarnings("unchecked")
    public MPLatLngBounds getLatLngBounds() {
        // Routes built by the constructors carry latLngBounds; routes read from JSON carry only
        // the raw bounds map.
        MPLatLngBounds mpLatLngBounds = this.latLngBounds;
        if (mpLatLngBounds == null) {
            if (this.bounds == null) {
                return null;
            }
            // Gson stores a JSON object in an Object field as a LinkedTreeMap with Double numbers,
            // which this cast relies on. The result is not cached, so each call builds a new
            // bounds object.
            LinkedTreeMap<String, LinkedTreeMap<String, Double>> map =
                    (LinkedTreeMap<String, LinkedTreeMap<String, Double>>) this.bounds;
            MPLatLng southWest =
                    new MPLatLng(map.get("southwest").get("lat"),
                            map.get("southwest").get("lng"));
            MPLatLng northEast =
                    new MPLatLng(map.get("northeast").get("lat"),
                            map.get("northeast").get("lng"));
            mpLatLngBounds = new MPLatLngBounds(southWest, northEast);
        }

        return mpLatLngBounds;
    }

    /**
     * Get list of legs contained by the route.
     *
     * @return list of legs contained by the route
     */
    public List<MPRouteLeg> getLegs() {
        return this.legs;
    }

    /**
     * Get the list of restriction in the route.
     *
     * @return the list of restriction in the route
     */
    public String[] getRestrictions() {
        return this.restrictions;
    }

    /**
     * Get a short description of this route.
     *
     * @return a short description label
     */
    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Get the list of warnings in the route.
     *
     * @return the list of warnings in the route
     */
    public String[] getWarnings() {
        return this.warnings;
    }
}
