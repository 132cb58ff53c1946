package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a route: steps plus totals and end locations. geometry, latLngs and points are
 * flattened from the steps on first request and then kept. setSteps clears them; changing the step
 * list or a step in place does not.
 */
public class MPRouteLeg {

    @SerializedName(value = "distance")
    private MPRouteProperty distance;

    @SerializedName(value = "duration")
    private MPRouteProperty duration;

    @SerializedName(value = "start_location")
    private MPRouteCoordinate startLocation;

    @SerializedName(value = "end_location")
    private MPRouteCoordinate endLocation;

    @SerializedName(value = "arrival_time")
    private MPRouteProperty arrivalTime;

    @SerializedName(value = "departure_time")
    private MPRouteProperty departureTime;

    @SerializedName(value = "start_address")
    private String startAddress;

    @SerializedName(value = "end_address")
    private String endAddress;

    @SerializedName(value = "steps")
    private List<MPRouteStep> steps;

    private List<MPLatLng> latLngs;
    private List<MPRouteCoordinate> geometry;
    private List<MPPoint> points;
    /**
     * Set through setQuadaRix. MPRoute.findNearestSegmentPathFromPoint leaves the step index
     * unset for such legs.
     */
    private boolean quadaRix;

    public MPRouteLeg() {
        steps = new ArrayList<>();
    }

    /**
     * The float values become MPRouteProperty objects without text or time zone.
     */
    public MPRouteLeg(float distance, float duration, MPPoint startLocation,
                      MPPoint endLocation, List<MPRouteStep> steps) {
        this.distance = new MPRouteProperty(distance);
        this.duration = new MPRouteProperty(duration);
        this.startLocation = new MPRouteCoordinate(startLocation);
        this.endLocation = new MPRouteCoordinate(endLocation);
        this.arrivalTime = null;
        this.departureTime = null;

        this.steps = steps;
    }

    public MPRouteLeg(MPRouteProperty distance, MPRouteProperty duration,
                      MPPoint startLocation,
                      MPPoint endLocation, List<MPRouteStep> steps) {
        this.distance = distance;
        this.duration = duration;
        this.startLocation = new MPRouteCoordinate(startLocation);
        this.endLocation = new MPRouteCoordinate(endLocation);
        this.arrivalTime = null;
        this.departureTime = null;

        this.steps = steps;
    }

    /**
     * Copy constructor.
     *
     * @param copy MPRouteLeg from which the MPRouteLeg will be a copy
     */
    public MPRouteLeg(MPRouteLeg copy) {
        // Distance and duration are copied into new property objects, keeping their text and time
        // zone. Start and end come from the copy's first and last step points, not its stored
        // locations. They are null when it has no steps. Arrival and departure times are not
        // carried over.
        this.distance = new MPRouteProperty(copy.getDistance());
        this.duration = new MPRouteProperty(copy.getDuration());
        this.startLocation =
                copy.getStartPoint() != null ? new MPRouteCoordinate(copy.getStartPoint()) : null;
        this.endLocation =
                copy.getEndPoint() != null ? new MPRouteCoordinate(copy.getEndPoint()) : null;
        this.arrivalTime = null;
        this.departureTime = null;
        this.startAddress = copy.getStartAddress();
        this.endAddress = copy.getEndAddress();

        // A new list holding the same step objects. Adding or removing steps here leaves the copy
        // alone, but edits to a step are seen by both.
        this.steps = new ArrayList<>(copy.getSteps());
    }

    void setQuadaRix(boolean quadaRix) {
        this.quadaRix = quadaRix;
    }

    void setStartLocation(MPRouteCoordinate startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * Get the distance.
     *
     * @return distance of the leg
     */
    public float getDistance() {
        return MPRouteLeg.this.distance.getValue();
    }

    /**
     * Get the duration.
     *
     * @return duration of the leg
     */
    public float getDuration() {
        return MPRouteLeg.this.duration.getValue();
    }

    /**
     * Get the address at the end of this leg.
     *
     * @return the address at the end of this leg.
     */
    public String getEndAddress() {
        return MPRouteLeg.this.endAddress;
    }

    /**
     * Get the location at the end of the leg.
     *
     * @return the location at the end of the leg.
     */
    public MPRouteCoordinate getEndLocation() {
        return MPRouteLeg.this.endLocation;
    }

    /**
     * Get the Point at the end of the leg.
     *
     * @return the Point at the end of the leg.
     */
    public MPPoint getEndPoint() {

        MPPoint p = null;
        // Null when the leg has no steps.
        if (steps.size() > 0) {
            p = steps.get(steps.size() - 1).getEndPoint();
        }

        return p;
    }

    /**
     * Get the geometry of all steps; different from {@link
     * MPRouteLeg#getLatLngs()} this returns {@link MPRouteCoordinate} values.
     *
     * @return list of geometry coordinates
     */
    public List<MPRouteCoordinate> getGeometry() {
        // Null steps and steps without geometry are skipped.
        if (geometry == null) {
            ArrayList<MPRouteCoordinate> g = new ArrayList<>();
            geometry = g;

            for (MPRouteStep step : steps) {
                if (step == null) {
                    continue;
                }
                List<MPRouteCoordinate> stepGeometry = step.getGeometry();
                if (stepGeometry == null) {
                    continue;
                }

                g.addAll(stepGeometry);
            }
        }
        return geometry;
    }

    /**
     * Get the collapsed LatLng list from steps.
     *
     * @return the collapsed LatLng list
     */
    public List<MPLatLng> getLatLngs() {

        if (latLngs == null) {
            ArrayList<MPLatLng> l = new ArrayList<>(steps.size());

            latLngs = l;

            for (MPRouteStep step : steps) {

                l.addAll(step.getLatLngs());
            }
        }

        return latLngs;
    }

    /**
     * Get the collapsed Points list.
     *
     * @return the collapsed Points list
     */
    public List<MPPoint> getPoints() {

        if (points == null) {
            ArrayList<MPPoint> p = new ArrayList<>();

            points = p;

            for (MPRouteStep step : steps) {

                p.addAll(step.getPoints());
            }
        }

        return points;
    }

    /**
     * Get the address at the start of this leg.
     *
     * @return the address at the start of this leg.
     */
    public String getStartAddress() {
        return MPRouteLeg.this.startAddress;
    }

    /**
     * Get the location at the start of the leg.
     *
     * @return location at the start of the leg.
     */
    public MPRouteCoordinate getStartLocation() {
        return MPRouteLeg.this.startLocation;
    }

    /**
     * Get the Point at the start of the leg.
     *
     * @return the Point at the start of the leg.
     */
    public MPPoint getStartPoint() {

        MPPoint p = null;
        if (steps.size() > 0) {
            p = steps.get(0).getStartPoint();
        }

        return p;
    }

    /**
     * Get the list of steps.
     *
     * @return the list of steps.
     */
    public List<MPRouteStep> getSteps() {
        return steps;
    }

    /**
     * Whether the leg is a QuadaRix leg.
     *
     * @return true if the leg is a QuadaRix leg.
     */
    public boolean isQuadaRix() {
        return quadaRix;
    }

    public void setDistance(MPRouteProperty distance) {
        this.distance = distance;
    }

    public void setDuration(MPRouteProperty duration) {
        this.duration = duration;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    /**
     * Clears the cached flattened lists so they are rebuilt from the new steps.
     */
    public void setSteps(List<MPRouteStep> steps) {
        this.steps = steps;

        this.geometry = null;
        this.points = null;
        this.latLngs = null;
    }

    void setEndLocation(MPRouteCoordinate endLocation) {
        this.endLocation = endLocation;
    }

    /**
     * Uses the stored end location first, then the last step's end location. Returns "" when
     * neither exists.
     */
    public String getEndFloorName() {
        String floorName = "";
        if (endLocation != null) {
            return endLocation.getFloorName();
        } else if (steps != null && steps.size() > 0) {
            return steps.get(steps.size() - 1).getEndLocation().getFloorName();
        }
        return floorName;
    }

    /**
     * Uses the stored start location first, then the first step's start location. Returns "" when
     * neither exists.
     */
    public String getStartFloorName() {
        String floorName = "";
        if (startLocation != null) {
            return startLocation.getFloorName();
        } else if (steps != null && steps.size() > 0) {
            return steps.get(0).getStartLocation().getFloorName();
        }
        return floorName;
    }
}
