/*
 * Tracks locations by id, and on each update sorts an incoming list into added and updated entries
 * and lists ids judged deleted. Existing objects are refreshed in place with copyFrom rather than
 * replaced, and the id map is rebuilt from the added and updated lists after every change.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class LocationCollection {
    private List<MPLocation> addedLocations = new ArrayList<>();
    private final List<MPLocation> updatedLocations = new ArrayList<>();
    private final List<String> deletedLocationIds = new ArrayList<>();
    private final HashMap<String, MPLocation> locationsIdMap = new HashMap<>();

    LocationCollection() {
    }

    /**
     * Each location is initialized, then the list itself, not a copy, becomes the added list, so a
     * later update clears the caller's list and needs it to be modifiable.
     */
    LocationCollection(List<MPLocation> locations) {
        initializeLocations(locations);
        setAddedLocations(locations);
        rebuildIdMap();
    }

    private void setAddedLocations(final List<MPLocation> locations) {
        this.addedLocations = locations;
    }

    private void initializeLocations(final List<MPLocation> locations) {
        for (MPLocation l : locations) {
            l.initialize();
        }
    }

    private void rebuildIdMap() {
        locationsIdMap.clear();
        // Updated entries are put after added ones, so for a duplicate id the last one put wins.
        for (MPLocation l : addedLocations) {
            locationsIdMap.put(l.getLocationId(), l);
        }

        for (MPLocation l : updatedLocations) {
            locationsIdMap.put(l.getLocationId(), l);
        }
    }

    List<MPLocation> getAddedLocations() {
        return addedLocations;
    }

    List<MPLocation> getUpdatedLocations() {
        return updatedLocations;
    }

    List<String> getDeletedLocationIds() {
        return deletedLocationIds;
    }

    void update (List<MPLocation> locations) {
        // Resetting first makes the three lists describe only this update.
        addedLocations.clear();
        deletedLocationIds.clear();
        updatedLocations.clear();

        // Initialize all locations before comparing them
        initializeLocations(locations);

        // Split up in new and existing locations
        for (MPLocation l : locations) {
            // The map still reflects the previous state at this point.
            MPLocation loc = locationsIdMap.get(l.getLocationId());
            if (loc != null) {
                loc.copyFrom(l);
                updatedLocations.add(loc);
            } else {
                addedLocations.add(l);
            }
        }

        for (MPLocation l : locationsIdMap.values()) {
            // An old entry is reported deleted when neither list contains it by equals.
            if (!locations.contains(l) && !addedLocations.contains(l)) {
                deletedLocationIds.add(l.getLocationId());
            }
        }

        rebuildIdMap();
    }

    @Override
    @NonNull
    public String toString() {
        return "LocationCollection{" +
                "mAddedLocations=" + addedLocations +
                ", mUpdatedLocations=" + updatedLocations +
                ", mDeletedLocations=" + deletedLocationIds +
                ", mLocationsIdMap=" + locationsIdMap +
                '}';
    }
}
