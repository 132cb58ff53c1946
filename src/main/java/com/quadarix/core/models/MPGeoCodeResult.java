/*
 * Holds the locations found at one point in five lists, one per kind.
 */
package com.quadarix.core.models;

import com.quadarix.core.MPLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations found at one point, sorted by kind.
 */
public class MPGeoCodeResult {

    /**
     * Each getter returns the list itself, not a copy, so callers fill a result by adding to the
     * lists it returns; a new result starts with all five lists empty.
     */
    private final List<MPLocation> rooms = new ArrayList<>();
    private final List<MPLocation> areas = new ArrayList<>();
    private final List<MPLocation> floors = new ArrayList<>();
    private final List<MPLocation> buildings = new ArrayList<>();
    private final List<MPLocation> venues = new ArrayList<>();

    public List<MPLocation> getRooms() {
        return rooms;
    }

    public List<MPLocation> getAreas() {
        return areas;
    }

    public List<MPLocation> getFloors() {
        return floors;
    }

    public List<MPLocation> getBuildings() {
        return buildings;
    }

    public List<MPLocation> getVenues() {
        return venues;
    }
}
